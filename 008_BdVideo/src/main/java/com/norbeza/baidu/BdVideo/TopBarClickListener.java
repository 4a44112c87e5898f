/*
 * Toggles the top bar on click, sharing the controlHideHandler message 1 timer with the bottom bar
 * listener and the seek bar.
 */
package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 顶部菜单显示和隐藏
 */
final class TopBarClickListener  implements View.OnClickListener {
    TopBarClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View view) {
        View bar = player.titleBar;
        // Showing re-arms the auto-hide for 3 seconds, and hiding cancels it.
        if (bar.getVisibility() == View.GONE) {
            // Clearing first leaves a single pending hide, so repeated shows restart the 3-second
            // delay.
            player.controlHideHandler.removeMessages(1);
            // 3秒后自动隐藏topBar
            player.controlHideHandler.sendEmptyMessageDelayed(1, 3000L);
            bar.setVisibility(View.VISIBLE);
        } else {
            player.controlHideHandler.removeMessages(1);
            bar.setVisibility(View.GONE);
        }
    }

    private final OkBdbf player;
}
