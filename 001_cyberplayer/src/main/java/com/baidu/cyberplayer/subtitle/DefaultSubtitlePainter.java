package com.baidu.cyberplayer.subtitle;

import android.graphics.Canvas;
import android.text.TextPaint;

import com.baidu.cyberplayer.utils.SubtitleItem;

/**
 * Draws a cue's lines at the bottom of the view, one under the other, centred (align 0), on the
 * left (1) or on the right (2) within the padding. With no cue it draws nothing.
 */
class DefaultSubtitlePainter implements SubtitleView.SubtitlePainter {

    @Override
    public void draw(Canvas canvas, SubtitleItem subtitle, TextPaint paint, int subtitleAlign, int padding) {
        if (subtitle == null || subtitle.getText() == null) {
            return;
        }
        // Empty text still gives one empty line, because split returns a single empty string.
        String[] lines = subtitle.getText().split("\n");
        float spacing = paint.getFontSpacing();
        // The first baseline is raised by one spacing per extra line, so the last line sits half a
        // spacing plus the descent above the bottom edge.
        float y = canvas.getHeight() - paint.descent() - spacing / 2 - spacing * (lines.length - 1);
        for (String line : lines) {
            float width = paint.measureText(line);
            float x;
            if (subtitleAlign == 1) {
                x = padding;
            } else if (subtitleAlign == 2) {
                // The line ends padding px from the right edge. A line wider than the view starts
                // off the left edge.
                x = canvas.getWidth() - padding - width;
            } else {
                x = (canvas.getWidth() - width) / 2;
            }
            canvas.drawText(line, x, y, paint);
            y += spacing;
        }
    }
}
