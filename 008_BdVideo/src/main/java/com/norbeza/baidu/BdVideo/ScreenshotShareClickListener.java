/*
 * Pauses the video, then posts message 4 with the current index boxed as its obj to the static
 * screenshotHandler.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 截图分享
 */
final class ScreenshotShareClickListener implements View.OnClickListener {
	ScreenshotShareClickListener(OkBdbf player) {
		this.player = player;
	}

	public final void onClick(View view) {
		player.videoView.pause();
		Message msg = new Message();
		msg.what = 4;
		msg.obj = player.currentIndex;
		OkBdbf.screenshotHandler.sendMessage(msg);
	}

	private final OkBdbf player;
}
