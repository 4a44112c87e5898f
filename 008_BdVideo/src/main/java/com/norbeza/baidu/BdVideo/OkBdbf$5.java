package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 弹出视频菜单
 */
final class OkBdbf$5 implements View.OnClickListener {
    OkBdbf$5(OkBdbf paramOkBdbf) {
        player = paramOkBdbf;
    }

    /**
     * Pauses, hands the current index to screenshotHandler as message 3, then closes this
     * activity.
     */
    public final void onClick(View paramView) {
        player.videoView.pause();
        Message localMessage = new Message();
        localMessage.what = 3;
        localMessage.obj = player.currentIndex;
        OkBdbf.screenshotHandler.sendMessage(localMessage);
        player.finish();
    }

    private final OkBdbf player;
}
