package com.baidu.cyberplayer.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL view under CyberPlayerSurface: Android's GLSurfaceView (its GL thread, EGL setup, render
 * modes and queued events), which also keeps the snapshot of the last frame handed to it.
 */
public class GlSurfaceBase extends GLSurfaceView {
	/**
	 * Holds the array passed in by reference. It is not copied.
	 */
	private byte[] backupSnapShot = null;

	public GlSurfaceBase(Context context) {
		super(context);
	}

	public GlSurfaceBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null argument clears the kept snapshot.
	 */
	public void setCheckBackupSnapShot(byte[] snapShot) {
		backupSnapShot = snapShot;
	}
}
