/*
 * Handles a failed playback: before lastIndex it shows a toast and moves on with playNext,
 * otherwise it posts message 4 to the host handler, shows a toast and closes the player.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.widget.Toast;

final class PlayErrorRunnable  implements Runnable {
    PlayErrorRunnable(OkBdbf player) {
        this.player = player;
    }

    public final void run() {
        if (player.currentIndex < player.lastIndex) {
            Toast.makeText(player,
                    "播放地址失效，即将播放下一个视频", 1500).show();
            player.playNext();
        } else {
            Message msg = new Message();
            msg.what = 4;
            OkBdbf.hostHandler.sendMessage(msg);
            Toast.makeText(player, "播放地址失效", 1500).show();
            player.finish();
        }
    }

    private final OkBdbf player;
}
