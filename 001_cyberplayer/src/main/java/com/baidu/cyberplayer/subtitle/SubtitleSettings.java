package com.baidu.cyberplayer.subtitle;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * How subtitles are drawn: text colour, font size in px, alignment (0 centre, 1 left, 2 right)
 * and left and right padding in px.
 */
public class SubtitleSettings {

    public interface SubtitleSettingsListener {
        void onSettingsChanged(SubtitleSettings settings);
    }

    /**
     * Kept in registration order. The same listener added twice is held twice.
     */
    private final List<SubtitleSettingsListener> listeners = new ArrayList<SubtitleSettingsListener>();
    /**
     * Opaque light grey, alpha FF.
     */
    private int displayColor = Color.parseColor("#FFB5B5B5");
    /**
     * Defaults: 44 px text, centred, 30 px padding on each side.
     */
    private float displayFontSize = 44;
    private int subtitleAlign = 0;
    private int displayPadding = 30;

    public void registerListener(SubtitleSettingsListener listener) {
        listeners.add(listener);
    }

    public int getDisplayColor() {
        return displayColor;
    }

    public float getDisplayFontSize() {
        return displayFontSize;
    }

    public int getSubtitleAlign() {
        return subtitleAlign;
    }

    public int getDisplayPadding() {
        return displayPadding;
    }

}
