/*
 * Posts a message to the static statusHandler whose what field holds the current playlist index,
 * leaving the rest to that handler.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 重新加载地址
 */
final class ReloadClickListener implements View.OnClickListener {
    ReloadClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View view) {
        Message msg = new Message();
        msg.what = player.currentIndex;
        OkBdbf.statusHandler.sendMessage(msg);
    }

    private final OkBdbf player;
}
