package com.baidu.cyberplayer.core;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 1 renderer of CyberPlayerSurface for devices without GLES 2: the same grey picture as
 * GlRenderer20 (a luminance texture from the frame buffer's luma rows, fitted or cropped to the
 * view), drawn with the fixed pipeline. Runs on the GL thread.
 */
public class GlRenderer10 implements GLSurfaceView.Renderer {
	/**
	 * Four x, y pairs for a triangle strip, 8 floats of 4 bytes, in native byte order as GL reads
	 * direct buffers.
	 */
	private final FloatBuffer positions = ByteBuffer.allocateDirect(8 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final FloatBuffer texCoords = ByteBuffer.allocateDirect(8 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	/**
	 * 0 means no texture, and onDrawFrame then only clears to black.
	 */
	private int texture = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	/**
	 * Kept at least 1, as onSurfaceChanged also does, so the view aspect in scale stays finite.
	 */
	private int viewWidth = 1;
	private int viewHeight = 1;
	/**
	 * Default 2 crops to fill the view. Only mode 1 fits the whole frame.
	 */
	private int displayMode = 2;

	public GlRenderer10(Context context) {
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	/**
	 * Deletes any earlier texture and uploads the whole buffer from position 0 as a new one.
	 */
	public void createTexture(int width, int height, ByteBuffer buffer) {
		// The size is stored even when the upload is skipped below, so the size check in
		// updateTexture compares against it.
		frameWidth = width;
		frameHeight = height;
		if (buffer == null || width <= 0 || height <= 0) {
			return;
		}
		if (texture != 0) {
			GLES10.glDeleteTextures(1, new int[] {texture}, 0);
		}
		int[] ids = new int[1];
		GLES10.glGenTextures(1, ids, 0);
		texture = ids[0];
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		// Rows are one byte per pixel, so GL must read them with no row padding of its own.
		GLES10.glPixelStorei(GLES10.GL_UNPACK_ALIGNMENT, 1);
		buffer.position(0);
		// The texture is stride wide, for example 1000 becomes 1024, and u in onDrawFrame cuts off
		// the pad columns.
		GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_LUMINANCE, GlRenderer20.stride(width), height, 0,
				GLES10.GL_LUMINANCE, GLES10.GL_UNSIGNED_BYTE, buffer);
	}

	public void updateTexture(int width, int height, ByteBuffer buffer, int offset) {
		if (texture == 0 || width != frameWidth || height != frameHeight) {
			createTexture(width, height, buffer);
			return;
		}
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture);
		// The frame starts at offset. The position goes back to 0 afterwards, so the next
		// createTexture reads from the start.
		buffer.position(offset);
		GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, GlRenderer20.stride(width), height,
				GLES10.GL_LUMINANCE, GLES10.GL_UNSIGNED_BYTE, buffer);
		buffer.position(0);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Ids from the old context are void. The view stays black until updateTexture builds a
		// texture in the new context.
		texture = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		viewWidth = Math.max(width, 1);
		viewHeight = Math.max(height, 1);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (texture == 0) {
			return;
		}
		float[] scale = GlRenderer20.scale(frameWidth, frameHeight, viewWidth, viewHeight, displayMode);
		// Share of the texture width that holds picture: 1000 / 1024 is about 0.977.
		float u = 1f * frameWidth / GlRenderer20.stride(frameWidth);
		positions.clear();
		// Corners in strip order: bottom left, bottom right, top left, top right, scaled about the
		// centre.
		positions.put(new float[] {-scale[0], -scale[1], scale[0], -scale[1], -scale[0], scale[1], scale[0], scale[1]}).position(0);
		texCoords.clear();
		// v is 1 at the bottom and 0 at the top, because texture row 0 is the frame's first row
		// and must be drawn at the top.
		texCoords.put(new float[] {0, 1, u, 1, 0, 0, u, 0}).position(0);
		// The fixed pipeline samples the texture only while GL_TEXTURE_2D is enabled.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, positions);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
