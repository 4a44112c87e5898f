/*
 * Coordinates seeking with the once-per-second refresh: a drag stops the ProgressHandler loop and
 * the auto-hide timer, each change updates the current-time text, and on release the video seeks
 * to the bar's value, the refresh restarts at once and the bars hide again after 3 seconds.
 */
package com.norbeza.baidu.BdVideo;

import android.util.Log;
import android.widget.SeekBar;

/**
 * 进度条监听事件
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    SeekBarChangeListener(OkBdbf player) {
        this.player = player;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
        OkBdbf.updateTimeText(player.timeCurrent, progress);
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
        player.progressHandler.removeMessages(1);
        player.controlHideHandler.removeMessages(1);
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        player.videoView.seekTo(progress);
        Log.v("OkBdbf", "seek to " + progress);
        player.progressHandler.sendEmptyMessage(1);
        player.controlHideHandler.sendEmptyMessageDelayed(1, 3000L);
    }

    private final OkBdbf player;
}
