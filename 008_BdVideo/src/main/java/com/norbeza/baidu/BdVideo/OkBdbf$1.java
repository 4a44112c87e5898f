package com.norbeza.baidu.BdVideo;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class OkBdbf$1 extends Handler {
	/**
	 * 隐藏状态栏
	 */
	OkBdbf$1(OkBdbf paramOkBdbf) {
		player = paramOkBdbf;
	}
	/**
	 * Hides both bars and makes the control bar invisible while it keeps its layout space, then
	 * refreshes the player layout.
	 */
	public final void handleMessage(Message paramMessage) {
		player.titleBar.setVisibility(View.GONE);
		player.titleBarBottom.setVisibility(View.GONE);
		player.controlBar.setVisibility(View.INVISIBLE);
		OkBdbf.refreshLayout(player);
	}

	private final OkBdbf player;
}
