package com.norbeza.baidu.BdVideo;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

//进度
final class ProgressHandler  extends Handler {
	ProgressHandler(OkBdbf player) {
		this.player = player;
	};
	public final void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		// Only message 1 is handled. It reposts itself every second, so removing message 1 stops
		// the refresh loop.
		case 1:
			int i = player.videoView.getCurrentPosition();
			int j = player.videoView.getDuration();
			if (((j - i) == 10) && (player.nextTitle != null)
					&& (player.nextTitle.length() > 2)) {
				Toast.makeText(
						player,
						"即将播放：" + player.nextTitle,
						1000)
						.show();
			}
			OkBdbf.updateTimeText(player.timeCurrent, i);
			OkBdbf.updateTimeText(player.timeTotal, j);
			TextView tmpTV = player.minuteText;
			String str = OkBdbf.formatClock(":");
			tmpTV.setText(str);
			// The bar's range follows the current duration on every tick.
			player.mediaProgress.setMax(j);
			// Progress moves only while playing, so a paused bar keeps its position.
			if (player.videoView.isPlaying()) {
				player.mediaProgress.setProgress(i);
			}
			player.progressHandler.sendEmptyMessageDelayed(1, 1000L);
		}
	}
	private final OkBdbf player;
}
