package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Checks that the app holds a permission the SDK needs; a missing one is logged, nothing is thrown.
 * The 004 part calls it PermissionUtils.
 */
public final class PermissionChecker {
    private static final String TAG = PermissionChecker.class.getSimpleName();

    private PermissionChecker() {
    }

    public static boolean checkPermission(Context context, String permission) {
        if (context == null || permission == null) {
            // Null arguments count as not granted and are not logged.
            return false;
        }
        // Passes when either the process of the current IPC caller or this app holds the
        // permission. Outside IPC it checks this app.
        boolean granted = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            Log.e(TAG, "Permission Denial: requires " + permission);
        }
        return granted;
    }
}
