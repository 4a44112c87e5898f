package com.baidu.cyberplayer.subtitle.utils;

import android.content.Context;

import com.baidu.cyberplayer.utils.Logger;

/**
 * An error code with its message, and the way errors reach the app's callback.
 */
public class SubtitleError {

    public int errorCode;
    public String errorMsg;

    public SubtitleError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Logs the error and hands it to the callback, if there is one, on the calling thread.
     */
    public static void notifyErrorOccurred(Context context, String subtitleUri, SubtitleErrorCallback callback,
                                           int errorCode, String errorMsg) {
        // Logged even without a callback, so every error leaves a trace.
        Logger.warnAll("Subtitle", "error " + errorCode + " on " + subtitleUri + ": " + errorMsg);
        if (callback != null) {
            // Runs synchronously, so an exception thrown by the callback reaches the caller.
            callback.onSubtitleError(subtitleUri, errorCode, errorMsg);
        }
    }
}
