package com.baidu.cyberplayer.core;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 2 renderer of CyberPlayerSurface: the luma rows of the frame buffer (rows of the width
 * rounded up to 32) become a luminance texture, drawn as a grey picture that fits the view (mode 1)
 * or fills it, cropping the overflow (other modes). Runs on the GL thread.
 */
public class GlRenderer20 implements GLSurfaceView.Renderer {
	/**
	 * The quad stays at plus and minus 1, and uScale shrinks it per axis, so one vertex buffer
	 * serves every aspect.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec2 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"uniform vec2 uScale;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(aPosition * uScale, 0.0, 1.0);\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";
	/**
	 * A luminance texture repeats its value in r, g and b, so reading r alone gives the grey
	 * level.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D sTexture;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  float y = texture2D(sTexture, vTexCoord).r;\n" +
			"  gl_FragColor = vec4(y, y, y, 1.0);\n" +
			"}\n";

	/**
	 * Four vertices of x, y, u, v interleaved: 16 floats, 16 bytes per vertex.
	 */
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private int program = 0;
	private int texture = 0;
	/**
	 * Raised when the context is lost, so the next onSurfaceCreated rebuilds the texture from the
	 * kept frame.
	 */
	private boolean shouldCreateTexture = false;
	/**
	 * The last buffer handed to createTexture, kept by reference for that rebuild.
	 */
	private ByteBuffer frame = null;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int viewWidth = 1;
	private int viewHeight = 1;
	private int displayMode = 2;

	public GlRenderer20(Context context) {
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	/** A new texture for frames of this size, filled from the buffer. */
	public void createTexture(int width, int height, ByteBuffer buffer) {
		// Size and buffer are stored even when the upload is skipped, so a rebuild uses the latest
		// values.
		frameWidth = width;
		frameHeight = height;
		frame = buffer;
		if (buffer == null || width <= 0 || height <= 0) {
			return;
		}
		if (texture != 0) {
			GLES20.glDeleteTextures(1, new int[] {texture}, 0);
		}
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		texture = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Clamping keeps linear filtering at the edges from blending in the opposite side.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		buffer.position(0);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, stride(width), height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);
		// Only a finished upload clears the flag. A null or empty frame leaves it set for the next
		// surface.
		shouldCreateTexture = false;
	}

	/** Uploads the frame that starts at offset in the buffer. */
	public void updateTexture(int width, int height, ByteBuffer buffer, int offset) {
		if (texture == 0 || width != frameWidth || height != frameHeight) {
			createTexture(width, height, buffer);
			return;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// The frame starts at offset. Resetting to 0 afterwards keeps createTexture and a rebuild
		// reading from the start.
		buffer.position(offset);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, stride(width), height,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);
		buffer.position(0);
	}

	/** The GL context and its texture are gone; the next surface needs a new texture. */
	public void onSurfaceDestroyed() {
		// GL names from the old context mean nothing in a new one. Zero blocks drawing until both
		// are rebuilt.
		texture = 0;
		program = 0;
		shouldCreateTexture = true;
	}

	public void checkShouldCreateTexture() {
		// With no frame yet there is nothing to upload, and the first updateTexture creates the
		// texture instead.
		if (shouldCreateTexture && frame != null) {
			createTexture(frameWidth, frameHeight, frame);
		}
	}

	/** Bytes in one row of the frame buffer: the width rounded up to 32. */
	static int stride(int width) {
		// Rounds up to a multiple of 32: 1000 gives 1024, 1024 stays 1024, and 1 gives 32.
		return (width + 31) >> 5 << 5;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context holds none of the old objects, so the program is built again for every
		// surface.
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		// Any old id belongs to the lost context.
		texture = 0;
		checkShouldCreateTexture();
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		viewWidth = Math.max(width, 1);
		viewHeight = Math.max(height, 1);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// program is 0 from onSurfaceDestroyed until the next onSurfaceCreated.
		if (texture == 0 || program == 0) {
			return;
		}
		// x, y, u, v of a strip over the view; u stops before the rows' padding
		float u = 1f * frameWidth / stride(frameWidth);
		vertices.clear();
		vertices.put(new float[] {-1, -1, 0, 1, 1, -1, u, 1, -1, 1, 0, 0, 1, 1, u, 0}).position(0);
		float[] scale = scale(frameWidth, frameHeight, viewWidth, viewHeight, displayMode);
		GLES20.glUseProgram(program);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		// With a stride of 16 bytes, positions start at float 0 of each vertex and texture
		// coordinates at float 2.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(position);
		// The attribute pointer starts at the buffer's current position, so moving it to 2 makes
		// the next pointer start at u, v.
		vertices.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(texCoord);
		// Set on every frame because the view or the frame size can change between frames.
		GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), scale[0], scale[1]);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * x and y scale of the full-view quad that keeps the frame's aspect: mode 1 fits the whole
	 * frame in the view, other modes fill the view and crop.
	 */
	static float[] scale(int frameWidth, int frameHeight, int viewWidth, int viewHeight, int mode) {
		// A zero height counts as 1, so both aspects stay finite.
		float frameAspect = 1f * frameWidth / Math.max(frameHeight, 1);
		float viewAspect = 1f * viewWidth / Math.max(viewHeight, 1);
		boolean wider = frameAspect > viewAspect;
		// Example: a 16:9 frame (1.78) is wider than a 4:3 view (1.33). Mode 1 gives a y scale of
		// 0.75 and letterboxes. Other modes give an x scale of 1.33 and crop the sides.
		if (mode == 1 ? wider : !wider) {
			return new float[] {1f, viewAspect / frameAspect};
		}
		return new float[] {frameAspect / viewAspect, 1f};
	}
}
