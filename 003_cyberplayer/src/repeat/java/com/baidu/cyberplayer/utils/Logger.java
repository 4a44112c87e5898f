/*
 * Filters android.util.Log output by a static level from 0 to 5: debug needs at least 1, warning
 * 2, info 3, verbose only 5, and 0 silences all.
 */
package com.baidu.cyberplayer.utils;

/**
* 日志输出类，分日志等级，可以按需求输出指定等级以上错误
*/
public class Logger {
    private static int level = 0;

    /**
     * Values outside 0–5 are ignored, keeping the current level.
     */
    public static void setLevel(int level) {
        if (level >= 0 && level <= 5) {
            Logger.level = level;
        }
    }

    public static void verbose(String tag, String msg) {
        if (level == 5) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if ((level >= 3 && level <= 5)) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void warning(String tag, String msg) {
        if (level >= 2 && level <= 5) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (level >= 1 && level <= 5) {
            android.util.Log.d(tag, msg);
        }
    }

}
