package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 防误触模式
 */
final class TouchGuardClickListener  implements View.OnClickListener {
    TouchGuardClickListener(OkBdbf player) {
        this.player = player;
    }

    /**
     * Sends message 1 to screenshotHandler, then toggles the static pauseStyle flag shared by
     * all instances and picks the drawable for the new state.
     */
    public final void onClick(View view) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = player.currentIndex;
        // sendMessage only queues the message. On the same looper the toggle below runs before it
        // is handled.
        OkBdbf.screenshotHandler.sendMessage(msg);
        if (OkBdbf.pauseStyle) {
            OkBdbf.pauseStyle = false;
        } else {
            OkBdbf.pauseStyle = true;
        }
        // The drawable follows the new state, unlike LockClickListener, which follows the old one.
        if (OkBdbf.pauseStyle) {
            player.favButton2.setBackgroundResource(player.getResourceId(
                    "pause_btn_shocz_apy_style", "drawable"));
        } else {
            player.favButton2.setBackgroundResource(player.getResourceId(
                    "pause_btn_shoc_apy_style", "drawable"));
        }
    }

    private final OkBdbf player;
}
