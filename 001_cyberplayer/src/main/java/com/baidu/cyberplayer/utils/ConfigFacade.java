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
        if ("".equals(key)) {
            return ;
        }
        sdkKey = key;
        ConfigStore.setSdkKey(sdkKey);
    }

    public void init() {

    }

    public static void setSecret(String key) {
        if ("".equals(key)) {
            return ;
        }
        ConfigStore.setSecret(key);
    }

    public static void setToken(String token) {
        if ("".equals(token)) {
            return ;
        }
        ConfigStore.setToken(token);
    }

    public static void setExtra(String extra) {
        if ("".equals(extra)) {
            return ;
        }
        ConfigStore.setExtra(extra);
    }
}
