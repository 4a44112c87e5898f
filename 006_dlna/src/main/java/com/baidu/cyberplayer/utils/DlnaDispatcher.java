package com.baidu.cyberplayer.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * DLNAManager's dispatcher: the handlers registered on it, in the order they came.
 */
public class DlnaDispatcher {
    /**
     * ArrayList keeps insertion order and allows duplicates. A handler registered twice is stored
     * twice, and none are ever removed.
     */
    private final List<Object> handlers = new ArrayList<Object>();

    // the registry of this dispatcher's handlers
    public DlnaDispatcher registry() {
        // Returns this same dispatcher, so calls can chain.
        return this;
    }

    // registers one handler
    public void register(Object handler) {
        handlers.add(handler);
    }
}
