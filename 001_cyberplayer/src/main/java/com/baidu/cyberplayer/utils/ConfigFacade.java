/*
 * Keeps one shared instance bound to the application context and to ConfigStore. A non-empty SDK
 * key set here is stored statically and forwarded to ConfigStore, which hands it on as the user
 * tag.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;

public final class ConfigFacade {
    private Context appContext = null;

    public static String sdkKey = "";

    private static volatile ConfigFacade instance = null;

    private ConfigStore store = null;

    public static ConfigFacade getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigFacade(context);
        }

        return instance;
    }


    private ConfigFacade(Context context) {
        appContext = context.getApplicationContext();
        store = ConfigStore.getInstance(context);
    }

    public static void setKey(String key) {
        // An empty key is ignored, so the previous key stays in place in both classes.
        if ("".equals(key)) {
            return ;
        }
        sdkKey = key;
        ConfigStore.setSdkKey(sdkKey);
    }

    public void init() {

    }
}
