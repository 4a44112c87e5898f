package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ConfigStore {
    private static final String TAG = ConfigStore.class.getSimpleName();

    private static volatile ConfigStore instance = null;

    private Context appContext = null;

    public static String sdkKey = "";
    public static String secret = "";
    public static String token = "";
    public static String extra = "";

    private UeConfig ueStore = null;

    private List<JSONObject> pendingObjects = new ArrayList<JSONObject>();

    public static ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }

        return instance;
    }

    private ConfigStore(Context context) {

        if (context == null) {
            return;
        }

        appContext = context.getApplicationContext();

        if (null == appContext) {
            Log.e(TAG, "Error occurs with mContext");
        }

        ueStore = UeConfig.getInstance(context);

    }

    public static void setSdkKey(String key) {
        if ("".equals(key)) {
            return ;
        }
        sdkKey = key;
        UeConfig.setUeValue(sdkKey);

    }


    public static void setSecret(String key) {
        if ("".equals(key)) {
            return ;
        }
        secret = key;
    }

    public static void setToken(String token) {
        if ("".equals(token)) {
            return ;
        }
        ConfigStore.token = token;
    }

    public static void setExtra(String extra) {
        if ("".equals(extra)) {
            return ;
        }
        ConfigStore.extra = extra;
    }

    public static void apply(Context context, JSONObject config) {

    }
}
