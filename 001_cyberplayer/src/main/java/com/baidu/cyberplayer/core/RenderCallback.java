package com.baidu.cyberplayer.core;

import android.opengl.GLSurfaceView;

/**
 * A renderer that GlSurfaceBase draws with, on its GL thread (onSurfaceCreated, onSurfaceChanged,
 * onDrawFrame).
 */
public interface RenderCallback extends GLSurfaceView.Renderer {
}
