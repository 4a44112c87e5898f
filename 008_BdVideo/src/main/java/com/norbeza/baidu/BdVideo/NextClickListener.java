/*
 * Advances to the next URL by index and does nothing on the last entry; e.g. with 3 urls, index 2
 * stays put.
 */
package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 下一个视频
 */
final class NextClickListener implements View.OnClickListener {
	NextClickListener(OkBdbf player) {
		this.player = player;
	}
	public final void onClick(View view) {
		if (player.currentIndex < player.urls.length - 1) {
			player.playIndex(player.currentIndex + 1);
		}
	}
	private final OkBdbf player;
}
