/*
 * Steps back one entry via playIndex, ignoring the click at index 0 so the index never goes
 * negative.
 */
package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 上一个视频
 */
final class PreviousClickListener implements View.OnClickListener {
	PreviousClickListener(OkBdbf player) {
		this.player = player;
	}
	public final void onClick(View view) {
		if (player.currentIndex > 0)
			player.playIndex(player.currentIndex - 1);
	}
	private final OkBdbf player;
}
