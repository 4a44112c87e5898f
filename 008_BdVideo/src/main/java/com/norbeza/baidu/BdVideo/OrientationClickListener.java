/*
 * Requests sensor-driven landscape when orientationMode is 0 and sensor portrait for any other
 * value; the click itself never changes orientationMode.
 */
package com.norbeza.baidu.BdVideo;

import android.content.pm.ActivityInfo;
import android.view.View;

/**
 * 全屏窗口
 */
final class OrientationClickListener implements View.OnClickListener {
    OrientationClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View view) {
        // orientationMode 0 requests landscape.
        if (player.orientationMode == 0) {
            // The sensor variant lets the device turn between both landscape directions.
            player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private final OkBdbf player;
}
