/*
 * Hides the title bars and the control bar on every message it receives, whatever its what value,
 * then has OkBdbf refresh the player's layout.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class HideBarsHandler extends Handler {
	/**
	 * 隐藏状态栏
	 */
	HideBarsHandler(OkBdbf player) {
		this.player = player;
	}
	public final void handleMessage(Message msg) {
		player.titleBar.setVisibility(View.GONE);
		player.titleBarBottom.setVisibility(View.GONE);
		player.controlBar.setVisibility(View.INVISIBLE);
		OkBdbf.refreshLayout(player);
	}

	private final OkBdbf player;
}
