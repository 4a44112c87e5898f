/*
 * Wraps android.util.Log behind one static level from 0 to 5. Each method logs only when the level
 * reaches its threshold, so 0, the starting value, silences everything.
 */
package com.baidu.cyberplayer.utils;

import android.util.Log;

public class Logger {

    /**
     * Thresholds are error and warnAll from 1, warn and warning from 2, info from 3, debug from 4,
     * and verbose only at 5. For example, level 3 logs info, warnings and errors but no debug or
     * verbose output.
     */
    private static int level = 0;

    public static void setLevel(int lvl) {
        // Values outside 0 to 5 are ignored and the current level stays.
        if (lvl < 0 || lvl > 5)
            return;
        level = lvl;
    }

    public static void verbose(String tag, String msg) {
        if (level == 5)
            Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (level >= 4 && level <= 5)
            Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (level >= 3 && level <= 5)
            Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (level >= 2 && level <= 5)
            Log.w(tag, msg);
    }

    public static void warning(String tag, String msg) {
        if (level >= 2 && level <= 5) {
            Log.w(tag, msg);
        }
    }

    public static void warnAll(String tag, String msg) {
        if (level >= 1 && level <= 5)
            Log.w(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (level >= 4 && level <= 5)
            Log.d(tag, msg, tr);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        if (level >= 2 && level <= 5)
            Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (level >= 1 && level <= 5)
            Log.e(tag, msg, tr);
    }
}
