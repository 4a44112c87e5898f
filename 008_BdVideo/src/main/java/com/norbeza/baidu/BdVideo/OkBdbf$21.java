package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 全屏模式
 */
final class OkBdbf$21 implements View.OnClickListener {
    OkBdbf$21(OkBdbf paramOkBdbf) {
        player = paramOkBdbf;
    }

    /**
     * what carries the current index, here sent to playerEventHandler.
     */
    public final void onClick(View paramView) {
        Message localMessage = new Message();
        localMessage.what = player.currentIndex;
        OkBdbf.playerEventHandler.sendMessage(localMessage);
    }

    private final OkBdbf player;
}
