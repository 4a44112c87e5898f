/*
 * Delegates the click to the player's saveScreenshot method with no other state change.
 */
package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 截图分享
 */
final class ScreenshotClickListener implements View.OnClickListener {
    ScreenshotClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View view) {
        player.saveScreenshot();
    }

    private final OkBdbf player;
}
