package com.norbeza.baidu.BdVideo;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 进度条监听事件
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    SeekBarChangeListener(OkBdbf player) {
        this.player = player;
    }

    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt,
                                        boolean paramBoolean) {
        TextView localTextView = player.timeCurrent;
        OkBdbf.updateTimeText(localTextView, paramInt);
    }

    /**
     * Stops the periodic refresh and the auto-hide while dragging, so neither overwrites the thumb
     * nor hides the bar mid-drag.
     */
    public final void onStartTrackingTouch(SeekBar paramSeekBar) {
        player.progressHandler.removeMessages(1);
        player.controlHideHandler.removeMessages(1);
    }

    /**
     * Seeks to the released position, restarts the refresh at once and re-arms the auto-hide for 3
     * seconds.
     */
    public final void onStopTrackingTouch(SeekBar paramSeekBar) {
        int i = paramSeekBar.getProgress();
        player.videoView.seekTo(i);
        Log.v("OkBdbf", "seek to " + i);
        player.progressHandler.sendEmptyMessage(1);
        player.controlHideHandler.sendEmptyMessageDelayed(1, 3000L);
    }

    private final OkBdbf player;
}
