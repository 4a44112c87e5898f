package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 全屏窗口
 */
final class OrientationClickListener implements View.OnClickListener {
    OrientationClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View paramView) {
        // 6 and 7 are sensor landscape and sensor portrait. orientationMode 0 requests landscape.
        if (player.orientationMode == 0) {
            player.setRequestedOrientation(6);
        } else {
            player.setRequestedOrientation(7);
        }
    }

    private final OkBdbf player;
}
