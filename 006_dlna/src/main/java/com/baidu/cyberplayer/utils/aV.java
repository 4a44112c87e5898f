package com.baidu.cyberplayer.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * DLNAManager's dispatcher: the handlers registered on it, in the order they came.
 */
public class aV {
    private final List<Object> handlers = new ArrayList<Object>();

    // the registry of this dispatcher's handlers
    public aV a_19() {
        return this;
    }

    // registers one handler
    public void a(Object handler) {
        handlers.add(handler);
    }
}
