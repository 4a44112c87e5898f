package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 截图分享
 */
final class OkBdbf$19 implements View.OnClickListener {
    OkBdbf$19(OkBdbf paramOkBdbf) {
        player = paramOkBdbf;
    }

    /**
     * Saves a screenshot directly, without messaging screenshotHandler.
     */
    public final void onClick(View paramView) {
        player.saveScreenshot();
    }

    private final OkBdbf player;
}
