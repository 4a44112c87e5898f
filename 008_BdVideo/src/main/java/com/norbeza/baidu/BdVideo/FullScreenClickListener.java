/*
 * Forwards the click to the static playerEventHandler as a message whose what field carries the
 * current playlist index, leaving the rest to that handler.
 */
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

    public final void onClick(View view) {
        Message msg = new Message();
        msg.what = player.currentIndex;
        OkBdbf.playerEventHandler.sendMessage(msg);
    }

    private final OkBdbf player;
}
