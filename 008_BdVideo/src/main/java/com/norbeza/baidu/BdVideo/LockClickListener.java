/*
 * Toggles the screen lock: locking hides both side control groups and swaps the lock button's
 * drawable, while unlocking shows them and restores it.
 */
package com.norbeza.baidu.BdVideo;

import android.view.View;

/**
 * 锁屏
 */
final class LockClickListener implements View.OnClickListener {
	LockClickListener(OkBdbf player) {
		this.player = player;
	}

	public final void onClick(View view) {
		if (player.locked) {
			player.lockButton.setBackgroundResource(player.getResourceId(
					"pause_btn_suo_apy_style", "drawable"));
			player.sideControlsLeft.setVisibility(View.VISIBLE);
			player.sideControlsRight.setVisibility(View.VISIBLE);
		} else {
			player.lockButton.setBackgroundResource(player.getResourceId(
					"pause_btn_suo1_apy_style", "drawable"));
			player.sideControlsLeft.setVisibility(View.INVISIBLE);
			player.sideControlsRight.setVisibility(View.INVISIBLE);
		}
		// The flag flips only after the branch, so the branch tests the state from before the
		// click.
		player.locked = !player.locked;
	}

	private final OkBdbf player;
}
