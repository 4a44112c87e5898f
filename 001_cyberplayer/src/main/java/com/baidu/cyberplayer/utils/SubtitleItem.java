package com.baidu.cyberplayer.utils;

/**
 * One cue: the text shown from startTime to endTime, both in ms of playback.
 */
public class SubtitleItem {

    /**
     * Both default to 0 and text to null. AssParser leaves a field at its default when the Format
     * has no such column.
     */
    private int startTime;
    private int endTime;
    private String text;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /**
     * May hold newlines. DefaultSubtitlePainter draws one line per newline.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
