/*
 * Holds one shared instance bound to the application context, a static user-experience value, a
 * fixed list of type codes and two hashed names.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class UeConfig {
    private static final String TAG = UeConfig.class.getSimpleName();

    private static int bufferSize = 5 * 1024; // 5k

    /**
     * Both names are hashed once, when the class is initialized, through CodecUtil.hash.
     */
    public static final String UE_NAME_1 = CodecUtil.hash("cyberplayer_ue_1");
    public static final String UE_NAME_2 = CodecUtil.hash("cyberplayer_ue_2");

    private Context appContext = null;

    private static volatile UeConfig instance = null;

    public static final List<String> UE_TYPES = Collections.unmodifiableList(Arrays.asList("01", "02", "03"));

    private boolean initialized = false;
    public static String ueValue = "";
    private UeConfig(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A null context is logged and returns null without creating the instance, so callers must
     * check the result.
     */
    public static UeConfig getInstance(Context context) {
        if (null == context) {
            Log.e(TAG, "Error occurs with mContext");
            return null;
        }

        if (instance == null) {
            instance = new UeConfig(context);
        }

        return instance;
    }


    /**
     * An empty value is ignored, so the last non-empty value stays.
     */
    public static void setUeValue(String ueValue) {
        if ("".equals(ueValue)) {
            return;
        }
        UeConfig.ueValue = ueValue;
    }

}
