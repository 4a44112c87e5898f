/*
 * Toggles playback: when playing it saves the position, pauses and swaps the button drawable;
 * otherwise it swaps the drawable back and resumes.
 */
package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 暂停、播放
 */
final class PlayPauseClickListener implements View.OnClickListener {
    PlayPauseClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View view) {
        if (player.videoView.isPlaying()) {
            player.playButton.setBackgroundResource(player.getResourceId(
                    "pause_btn_ting_apy_style", "drawable"));
            // Saving before the pause records the position at the moment of the tap.
            player.savePosition();
            player.videoView.pause();
        } else {
            player.playButton.setBackgroundResource(player.getResourceId(
                    "pause_btn_zan_apy_style", "drawable"));
            player.videoView.resume();
        }
    }

    private final OkBdbf player;
}
