/*
 * Writes each message's what value into the loading text as a percentage, e.g. 42 shows "42%"; at
 * 100 it instead posts message 2 to uiHandler.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Handler;
import android.os.Message;

/**
 * 加载进度条
 */
final class LoadingProgressHandler extends Handler {
	LoadingProgressHandler(OkBdbf player) {
		this.player = player;
	}

	public final void handleMessage(Message msg) {
		if (msg.what == 100) {
			player.uiHandler.sendEmptyMessageDelayed(2, 0L);
		} else {
			player.downloadProgressText.setText(""+msg.what + "%");
		}
	}

	private final OkBdbf player;
}
