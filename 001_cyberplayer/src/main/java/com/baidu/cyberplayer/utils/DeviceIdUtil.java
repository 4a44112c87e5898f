package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this installation, made on first use and kept in the app's preferences, sent to
 * the licence and statistics servers as "uuid". UuidUtil (003) is this class.
 */
public final class DeviceIdUtil {
    private static final String PREFS_NAME = "cyberplayer_device";

    private DeviceIdUtil() {
    }

    /**
     * Synchronised so two first calls in one process cannot create and store two different ids.
     */
    public static synchronized String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString("uuid", null);
        if (id == null) {
            // 32 hex digits once the dashes are removed.
            id = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is stored before it is returned.
            sp.edit().putString("uuid", id).commit();
        }
        return id;
    }
}
