/*
 * Refreshes the playback readout: message 1 updates the time texts, clock text and seek bar, then
 * reschedules itself after 1000 ms, looping until message 1 is removed, as SeekBarChangeListener
 * does while dragging.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

//进度
final class ProgressHandler  extends Handler {
	ProgressHandler(OkBdbf player) {
		this.player = player;
	};
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			int position = player.videoView.getCurrentPosition();
			int duration = player.videoView.getDuration();
			// The toast needs a next title longer than 2 characters and exactly 10 left before the
			// end.
			if (((duration - position) == 10) && (player.nextTitle != null)
					&& (player.nextTitle.length() > 2)) {
				Toast.makeText(
						player,
						"即将播放：" + player.nextTitle,
						1000)
						.show();
			}
			OkBdbf.updateTimeText(player.timeCurrent, position);
			OkBdbf.updateTimeText(player.timeTotal, duration);
			player.minuteText.setText(OkBdbf.formatClock(":"));
			player.mediaProgress.setMax(duration);
			if (player.videoView.isPlaying()) {
				player.mediaProgress.setProgress(position);
			}
			player.progressHandler.sendEmptyMessageDelayed(1, 1000L);
		}
	}
	private final OkBdbf player;
}
