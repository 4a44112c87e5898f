package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 全屏模式
 */
final class FullScreenClickListener implements View.OnClickListener {
    FullScreenClickListener(OkBdbf player) {
        this.player = player;
    }

    /**
     * what carries the current index, here sent to playerEventHandler.
     */
    public final void onClick(View view) {
        Message localMessage = new Message();
        localMessage.what = player.currentIndex;
        OkBdbf.playerEventHandler.sendMessage(localMessage);
    }

    private final OkBdbf player;
}
