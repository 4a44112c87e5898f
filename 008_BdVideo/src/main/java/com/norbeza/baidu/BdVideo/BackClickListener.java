/*
 * Handles the back button: with at least one title it saves how far the current title played,
 * stops playback unless the player is idle, posts message 1 to the shared host handler and
 * finishes the activity; with no titles the click is ignored.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 返回
 */
final class BackClickListener implements View.OnClickListener {
    BackClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View view) {
        if (player.titles.length > 0) {
            player.playState = 1;
            try {
                int position = player.videoView.getCurrentPosition();
                // Past duration minus 10, progress is saved as 0 so the title restarts next time;
                // e.g. duration 60000, position 59995 saves 0.
                if (position > player.videoView.getDuration() - 10) {
                    player.savePlaybackProgress(player.currentTitle, 0);
                } else {
                    player.savePlaybackProgress(player.currentTitle, position);
                }
                if (player.playerStatus != OkBdbf.PlayerState.PLAYER_IDLE) {
                    player.videoView.stopPlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = 1;
            OkBdbf.hostHandler.sendMessage(msg);
            player.finish();
        }
    }

    private final OkBdbf player;
}
