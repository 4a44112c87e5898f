/*
 * Keeps one eagerly created shared instance holding a single context; each setContext call
 * replaces the stored value, including with null.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;

/** Keeps the application context that StatInfoManager hands it. */
public final class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();

    private Context context = null;

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
