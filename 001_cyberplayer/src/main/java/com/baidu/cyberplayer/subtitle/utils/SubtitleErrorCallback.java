package com.baidu.cyberplayer.subtitle.utils;

/**
 * Told when a subtitle file cannot be started, read or followed.
 */
public interface SubtitleErrorCallback {

    /**
     * Called on the thread that reports the error.
     */
    void onSubtitleError(String subtitleUri, int errorCode, String errorMsg);
}
