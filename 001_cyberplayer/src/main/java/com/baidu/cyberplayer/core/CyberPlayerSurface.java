/*
 * Displays decoded video in an OpenGL view. The one-time init picks a renderer from the decode
 * mode, API level and GL ES 2.0 support: GlRenderer20 or GlRenderer10 for decode modes 0 and 1 or
 * below API 16, otherwise the inner VideoRenderer. The caller side fills a shared direct
 * ByteBuffer of YUV bytes, or lets a decoder draw into the Surface that VideoRenderer creates.
 * Texture creation and uploads are queued onto the GL thread, and the view redraws only when
 * requestRender is called. Flags shared between caller threads and the render thread are written
 * under the renderer's lock.
 */
package com.baidu.cyberplayer.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Only the constructors are needed before init; init must run before any method that queues GL
 * work, because it installs the renderer that the queued tasks and requestRender rely on.
 */
public class CyberPlayerSurface extends GlSurfaceBase {
	public static final String TAG = "CyberPlayerSurface";
	/**
	 * API level threshold; at 16 and above, decode modes other than 0 and 1 use the VideoRenderer
	 * path.
	 */
	public static final int JellyBean = 16;

	/**
	 * Makes init run its renderer selection only once per instance, since a renderer may be set
	 * only once.
	 */
	private boolean initialized = false;
	/**
	 * Frame bytes shared with the renderers, read by both the GL-thread tasks and VideoRenderer.
	 * Null when no frame size is set or allocation failed.
	 */
	private ByteBuffer vpBuffer = null;
	private int vidWidth;
	private int vidHeight;
	private int bufferCapacity;
	/**
	 * Set in the constructors from the device configuration; it picks GlRenderer20 over
	 * GlRenderer10 and which renderer the display-mode and texture calls go to.
	 */
	public boolean mGL20Support;
	private Context context;
	GlRenderer10 renderer10;
	GlRenderer20 renderer20;
    /**
     * Non-null only when init chose the Java renderer; recycle releases it and sets it back to
     * null.
     */
    VideoRenderer videoRenderer;
	/**
	 * Assigned on the GL thread by VideoRenderer.onSurfaceCreated, so getSurface returns null
	 * until the GL surface has first been created.
	 */
	private Surface surface;
    public Surface getSurface(){
        return surface;
    }
	// 解码模式：0和1时使用GlRenderer20/GlRenderer10绘制
	private static int playerMode = 1;

	/**
	 * Both constructors probe GL ES 2.0 support right away, so mGL20Support is ready before init
	 * reads it.
	 */
	public CyberPlayerSurface(Context context) {
		super(context);
		this.context = context;
		checkGL20Support(this.context);
	}

	public CyberPlayerSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		checkGL20Support(this.context);
	}

	/**
	 * reqGlEsVersion keeps the major version in its high 16 bits, so 0x20000 or above means ES 2.0
	 * or later; for example, an ES 3.0 device reports 0x30000.
	 */
	private boolean checkGL20Support(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		
		if (info.reqGlEsVersion >= 0x20000) {
			mGL20Support = true;
		} else {
			mGL20Support = false;
		}
		return mGL20Support;
	}

	public void init() {
		if (!initialized) {
			initialized = true;
			
			// The static mode is refreshed from the core here, so it must be set before init;
			// setDisplayMode reads it again later.
			playerMode = CyberPlayerCore.getDecodeMode();
	        // Below API 16 the decode mode is ignored and only GL support picks the renderer.
	        if(Build.VERSION.SDK_INT >= JellyBean){
	        	if(playerMode == 1
	        		|| playerMode == 0){
		        	if (mGL20Support)
		        	{
		        		// The client version is set before setRenderer, as GLSurfaceView requires,
		        		// so the ES 2.0 context is used by the renderer being installed.
		        		setEGLContextClientVersion(2);
		    			renderer20 = new GlRenderer20(context);
		    			setRenderer(renderer20);
		        	}
		        	else {
		    			renderer10 = new GlRenderer10(context);
		    			setRenderer(renderer10);
		        	}
	        	}else{
		            setEGLContextClientVersion(2);
		            videoRenderer = new VideoRenderer(context);
		            setRenderer(videoRenderer);
	        	}
	        } else if (mGL20Support) {
				setEGLContextClientVersion(2);
				renderer20 = new GlRenderer20(context);
				setRenderer(renderer20);
			} else {
				renderer10 = new GlRenderer10(context);
				setRenderer(renderer10);
			}
			
			// 仅在requestRender时绘制
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			// After the render mode is set (which needs the render thread that setRenderer
			// created), the frame size and buffer are cleared until a later setVideoDims or
			// createVPTex.
			vidHeight = 0;
			vidWidth = 0;
			vpBuffer = null;
		}
	}

	/**
	 * Drops only this view's reference; a buffer the caller passed in through setVideoDims stays
	 * valid for the caller.
	 */
	public void destroyByteBuffer() {
		if (vpBuffer != null) {
			vpBuffer = null;
		}
	}

	/**
	 * Tells VideoRenderer the new frame size, then uses the caller's buffer if one is given, or
	 * else allocates one. The format argument is not read.
	 */
	public void setVideoDims(int width, int height, int format, ByteBuffer byteBuffer) {
		vpBuffer = null;
		int alignedVpSize = -1;
		int alignedWidth, alignedHeight;

		if (videoRenderer != null) {
			videoRenderer.setFrameSize(width, height);
		}

		// Rounds the width up to a multiple of 32, for example 1000 becomes 1031 >> 5 << 5 = 1024;
		// with height 720 the buffer is 1024 × 1440 = 1,474,560 bytes. That is at least as large
		// as the 1024 × 1080 texture VideoRenderer uploads.
		alignedWidth = (width + 31) >> 5 << 5;
		alignedHeight = height * 2;
		alignedVpSize = alignedWidth * alignedHeight;

		if (byteBuffer != null) {
			vpBuffer = byteBuffer;
		} else {
			// A negative size (from a negative width or height) makes allocateDirect throw
			// IllegalArgumentException, which is caught here and leaves vpBuffer null.
			try {
				vpBuffer = ByteBuffer.allocateDirect(alignedVpSize).order(ByteOrder.nativeOrder());
			} catch (Exception e) {
				vpBuffer = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called after new YUV bytes are in vpBuffer; marks the Java renderer dirty and wakes the
	 * render thread. It does nothing on the GlRenderer paths.
	 */
	public void onFrameUpdate() {
		if (videoRenderer != null) {
			videoRenderer.requestFrameUpdate();
		}
	}

	// 设置显示模式
	public void setDisplayMode(int mode) {
		// Routes to the same renderer kind that init chose for the current mode; the null checks
		// cover a renderer that init did not create.
		playerMode = CyberPlayerCore.getDecodeMode();
		if(Build.VERSION.SDK_INT >= JellyBean
			&&(playerMode != 1
				&& playerMode != 0)){
			if(videoRenderer != null){
				videoRenderer.setScaleMode(mode);
			}
		}else if (mGL20Support) {
			if (renderer20 != null) {
				renderer20.setDisplayMode(mode);
			}
		} else {
			if (renderer10 != null) {
				renderer10.setDisplayMode(mode);
			}
		}
	}

	/**
	 * Used with the GlRenderer paths: sizes a fresh buffer, records the dimensions, then queues
	 * texture creation on the GL thread.
	 */
	public void createVPTex(int width, int height, int format) {
		int alignedVpSize = -1;
		int alignedWidth, alignedHeight;

		// 小分辨率不做缩小处理
		if (format > 0) {
			// With a positive format, frames wider than 300 are halved in both axes, for example
			// 1280×720 becomes 640×360. Frames of width 300 or less stay full size.
			if(width > 300){
				width /= 2;
				height >>= 1;
			}
		}

		// Same sizing as setVideoDims: 640×360 stays 640 wide and gives 640 × 720 = 460,800 bytes.
		alignedWidth = (width + 31) >> 5 << 5;
		alignedHeight = height * 2;
		alignedVpSize = alignedWidth * alignedHeight;

		try {
			vpBuffer = ByteBuffer.allocateDirect(alignedVpSize).order(ByteOrder.nativeOrder());
		} catch (Exception e) {
			vpBuffer = null;
			e.printStackTrace();
		}
		vidWidth = width;
		vidHeight = height;
		// The capacity and log line are recorded only when allocation succeeded; vidWidth and
		// vidHeight are set either way.
		if (null != vpBuffer) {
			bufferCapacity = vpBuffer.capacity();
			Log.i(TAG, "VidWidth: " + vidWidth + ",VidHeight:" + vidHeight);
		}

		// The task reads vidWidth, vidHeight and vpBuffer when it runs on the GL thread, not when
		// it is queued, so a destroyVPTex in between is seen as -1 sizes and a null buffer.
		queueEvent(new Runnable() {
			public void run() {
				if (mGL20Support) {
					renderer20.createTexture(vidWidth, vidHeight, vpBuffer);
				} else {
					renderer10.createTexture(vidWidth, vidHeight, vpBuffer);
				}
			}
		});
	}

	/**
	 * The -1 sizes mark that no texture dimensions are valid until the next createVPTex.
	 */
	public void destroyVPTex() {
		destroyByteBuffer();
		vidWidth = -1;
		vidHeight = -1;
	}

	/**
	 * Queued on the GL thread because the renderers' texture calls need the GL context; offset
	 * picks the start of the frame inside vpBuffer.
	 */
	public void updateVPTex(final int offset) {
		// Each queued task uploads the frame at its own offset, so a later update does not replace
		// it before the task runs.
		queueEvent(new Runnable() {
			public void run() {
				// Checked when the task runs, so an update queued before destroyVPTex is skipped
				// rather than uploading from a released buffer.
				if (vpBuffer != null) {
					if (mGL20Support) {
						renderer20.updateTexture(vidWidth, vidHeight, vpBuffer, offset);
					} else {
						renderer10.updateTexture(vidWidth, vidHeight, vpBuffer, offset);
					}
					// The view renders only on request, so without this call the uploaded frame
					// would not be shown until some other redraw.
					requestRender();

				}
			}
		});
	}

	/**
	 * Gives the caller the buffer to fill with frame bytes, or null if no size has been set or
	 * allocation failed.
	 */
	public ByteBuffer getVPBuf() {
		return vpBuffer;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Affects only the VideoRenderer path; after this, onFrameUpdate and setDisplayMode on that
	 * path do nothing.
	 */
	public void recycle() {
        if(videoRenderer != null){
            videoRenderer.release();
            videoRenderer = null;
        }
    }

	/**
	 * GL20 surfaceDestroyed:
	 */
	public void OnSurfaceDestroyed() {
		if (renderer20 != null) {
			renderer20.onSurfaceDestroyed();
		}
	}

	/**
	 * GL20: 检查是否需要重新创建纹理
	 */
	public void checkShouldCreatTexture() {
		if (renderer20 != null) {
			renderer20.checkShouldCreateTexture();
		}
	}

	/**
	 * Passes the snapshot bytes to the base view's setCheckBackupSnapShot.
	 */
	public void setBackUpSnapShot(byte[] backUpSnapShot) {
		setCheckBackupSnapShot(backUpSnapShot);
	}
	/*
	* Java绘制引擎，需要API level >= 16
	* 通过OGL ES将yuv原始数据或OES纹理中的视频画面绘制到surfaceview中
	 */
    private class VideoRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {
        /**
         * One full-screen quad as a triangle strip (bottom-left, bottom-right, top-left,
         * top-right), 5 floats per vertex. V is 1 at the bottom, so the first byte row of the
         * texture appears at the top of the screen.
         */
        private final float[] vertexData = {
                // X, Y, Z, U, V
                -1.0f, -1.0f, 0, 0.f, 1.f,
                1.0f, -1.0f, 0, 1.f, 1.f,
                -1.0f, 1.0f, 0, 0.f, 0.f,
                1.0f, 1.0f, 0, 1.f, 0.f, };
        /**
         * Direct native-order buffer, since GL reads vertex data from native memory; the draw
         * methods move its position to pick positions (0) or UVs (3).
         */
        private FloatBuffer vertexBuffer;

		// oes纹理使用
		private final String oesVertexShader =
				"uniform mat4 uMVPMatrix;\n" +
				"uniform mat4 uSTMatrix;\n" +
				"attribute vec4 aPosition;\n" +
				"attribute vec4 aTextureCoord;\n" +
				"varying vec2 vTextureCoord;\n" +
				"void main() {\n" +
				"  gl_Position = uMVPMatrix * aPosition;\n" +
				"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
				"}\n";
		/**
		 * Samples the external OES texture that the SurfaceTexture fills; uSTMatrix applies the
		 * frame's texture transform to the UVs.
		 */
		private final String oesFragmentShader =
				"#extension GL_OES_EGL_image_external : require\n" +
				"precision mediump float;\n" +
				"varying vec2 vTextureCoord;\n" +
				"uniform samplerExternalOES sTexture;\n" +
				"void main() {\n" +
				"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
				"}\n";
		
		// yuv纹理使用
		private final String yuvVertexShader = 
				"attribute vec4 vPosition;\n" +
			    "attribute vec2 vTexcoord;\n" +
			    "varying vec2 texCoord;\n" +
			    "varying vec2 texUCoord;\n" +
			    "varying vec2 texVCoord;\n" +
			    "uniform vec4 texlayout; \n" +
			    "uniform mat4 uMVPMatrix;\n" +
			    "void main(void)\n" +
			    "{\n" +
			    "gl_Position = uMVPMatrix * vPosition;\n" +
			    "texCoord = vTexcoord * texlayout.xy - (vTexcoord - vec2(0.5,0.5)) * texlayout.zw;\n" +
			    "texUCoord = vec2(0,texlayout.y) + 0.5 * texCoord - 1.5 * (vTexcoord ) * texlayout.zw;\n" +
			    "texVCoord = vec2(0.5,0) + texUCoord; \n" +
			    "}\n";
		/**
		 * The texture holds a luma plane in its upper part with the two chroma planes below it,
		 * side by side: the vertex shader scales UVs by texlayout.xy for luma, starts chroma at y
		 * = texlayout.y with half the size, and shifts the second chroma plane 0.5 to the right.
		 * This shader reads three samples, subtracts fixed offsets and multiplies by a constant
		 * matrix to get RGB.
		 */
		private final String yuvFragmentShader =
			    "precision mediump float;\n" +
			    "uniform sampler2D sampler;\n" +
				"varying mediump vec2 texCoord;\n" +
				"varying mediump vec2 texUCoord;\n" +
				"varying mediump vec2 texVCoord;\n" +
				"void main(void)\n" +
				"{\n" +
				"lowp vec3 yuv;\n" +
				"yuv.x = texture2D(sampler, texCoord).x;\n" +
				"yuv.z = texture2D(sampler, texUCoord).x;\n" +
				"yuv.y = texture2D(sampler, texVCoord).x;\n" +
				"yuv = yuv - vec3(0.0625,0.5,0.5);\n" +
				"const mediump mat3 yuv2rgb = mat3(\n" +
				"1.1643, 0, 1.2802,\n" +
				"1.1643, -0.214821, -0.380589,\n" +
				"1.1643,2.127982,0);\n" +
				"gl_FragColor.xyz = yuv * yuv2rgb;\n" +
				"gl_FragColor.w = 1.0; \n" +
				"}\n";
		
        /**
         * Scratch MVP matrix rebuilt on each draw from scaleX and scaleY; only the diagonal X and
         * Y entries differ from identity.
         */
        private float[] scaleMatrix = new float[16];
        /**
         * Texture transform from SurfaceTexture, refreshed each time a frame is latched; identity
         * until the first frame.
         */
        private float[] stMatrix = new float[16];
        
        // OpenGL stuff
        private int[] programs = new int[2];
        /**
         * Slot 0 holds the external OES texture and slot 1 the luminance YUV texture; the names
         * are filled in onSurfaceCreated.
         */
        private int[] textures = new int[3];

        // oes绘制使用
        private int oesPositionHandle;
        private int oesTexCoordHandle;
        private int stMatrixHandle;
        private int oesMvpHandle;

        // yuv绘制使用
        private int yuvPositionHandle;
        private int yuvTexCoordHandle;
        private int texLayoutHandle;
        private int yuvMvpHandle;

        /**
         * Consumer side of the decoder Surface; created and replaced only in onSurfaceCreated and
         * released by release().
         */
        private SurfaceTexture surfaceTexture;
        
        // rendering thread stuff
        private boolean frameAvailable = false;
        /**
         * Set when the YUV texture storage must be re-specified before the next sub-image upload:
         * after a size change or a new GL surface.
         */
        private boolean needsTextureRealloc = false;
        /**
         * Set by requestFrameUpdate from the caller thread, cleared by onDrawFrame after
         * uploading.
         */
        private boolean vpDirty = false;
        
        // sizing
        private float scaleX, scaleY;      // scale (fill/fit but keep aspect)
        /**
         * One texel in UV units, passed as texlayout.zw so the shader can pull its sample
         * positions inward.
         */
        private float texelWidth, texelHeight;
        /**
         * Fraction of the texture width and height covered by the luma plane; texLayoutY stays at
         * its constructor value.
         */
        private float texLayoutX, texLayoutY;
        private int viewWidth, viewHeight; // size of view
        private int frameWidth, frameHeight; // size of video
        /**
         * Size of the YUV texture storage in texels; -1 until setFrameSize runs, so the first call
         * always counts as a resize.
         */
        private int textureWidth = -1, textureHeight = -1; // allocated texture size
        /**
         * Kept so that a size change or surface change can recompute the scale with the same mode.
         */
        private int scaleMode;
        
        // 0: 绘制oes纹理, 1: 绘制yuv纹理
        private int renderPath = -1;

        /**
         * Defaults describe a 640×480 frame and view with aspect fit (mode 2) until setFrameSize
         * and onSurfaceChanged supply real values.
         */
        public VideoRenderer(Context context) {
            vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(vertexData).position(0);
            
            Matrix.setIdentityM(stMatrix, 0);
            
            frameWidth = 640; frameHeight = 480;
            viewWidth = 640; viewHeight = 480;
            scaleMode = 2;
            scaleX = scaleY = 1.0f;
            texelWidth = texelHeight = 0.001f;
            texLayoutX = 1.0f;
			// Luma share of the texture height: for a 720-line frame the texture is 720 + 360 =
			// 1080 lines, and 720 / 1080 equals this value. setFrameSize does not change it.
			texLayoutY = 0.6666667f;
			textures[0] = textures[1] = 0;
        }
        
        /**
         * Overwrites the storage created by initVpTexture; sub-image uploads cannot grow a
         * texture, so that allocation must come first, which onDrawFrame ensures.
         */
        private void uploadVpTexture() {
            int target = GLES20.GL_TEXTURE_2D;
            int tid = textures[1];

			if (vpBuffer == null) {
				return;
			}
            
            GLES20.glBindTexture(target, tid);
            // One byte per texel (luminance), textureWidth × textureHeight bytes from vpBuffer. A
            // row width that is a multiple of 32 also meets GL's default 4-byte row unpack
            // alignment.
            GLES20.glTexSubImage2D(target, 0, 0, 0, textureWidth, textureHeight,
            		GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vpBuffer);
            checkGlError("update vp texture");
        }
        
        /**
         * Rebinds slot 1 and re-specifies its storage at the current field size; the arguments it
         * is given are those same fields.
         */
        private void initVpTexture(int width, int height) {
            int target = GLES20.GL_TEXTURE_2D;
            
            GLES20.glBindTexture(target, textures[1]);

            // 纹理缩小过滤方式：取最近的像素
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            // Linear interpolation 放大过滤方式：根据相邻像素插值
            GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // 纹理坐标方式：s和t方向进行边缘截取
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			// Also uploads vpBuffer as the first contents, so an immediately following sub-image
			// upload writes the same data again.
			GLES20.glTexImage2D(target, 0, GLES20.GL_LUMINANCE, textureWidth, textureHeight,
					0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vpBuffer);
        }
        
        /**
         * Runs before every draw, so a renderPath of -1 (no frame yet) shows a black view.
         */
        private void clearFrame() {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        
        
     // oes纹理绘制
        private void drawOesFrame() {
            // Draws the last frame latched from the SurfaceTexture. The program, vertex pointers
            // and uniforms are all set again on each call, since the YUV path changes the same GL
            // state.
            int tid = textures[0];
            
            GLES20.glUseProgram(programs[0]);
            checkGlError("glUseProgram");
            
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tid);
            
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(oesPositionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(oesPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");
            
            // Position 3 skips X, Y, Z; with a 20-byte stride each vertex's U, V pair is read.
            vertexBuffer.position(3);
            GLES20.glVertexAttribPointer(oesTexCoordHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(oesTexCoordHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");
            
            Matrix.setIdentityM(scaleMatrix, 0);
            scaleMatrix[0] = scaleX;
            // The Y scale is negated on this path only, which flips the quad vertically compared
            // with the YUV draw; stMatrix then applies the frame's own transform.
            scaleMatrix[5] = -scaleY;
    
            GLES20.glUniformMatrix4fv(oesMvpHandle, 1, false, scaleMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            
            // Four vertices as a triangle strip make two triangles covering the scaled quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
        }
        
        // yuv纹理绘制
        private void drawYuvFrame() {
            // Draws the YUV texture in slot 1 with the layout uniforms computed in setFrameSize.
            int tid = textures[1];
            int program=programs[1];
            
			GLES20.glUseProgram(program);
            checkGlError("glUseProgram");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tid);
            
            
            GLES20.glUseProgram(program);
            checkGlError("glUseProgram");
            
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tid);
            
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(yuvPositionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
            checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(yuvPositionHandle);
            checkGlError("glEnableVertexAttribArray maPositionHandle");
            
            vertexBuffer.position(3);
            GLES20.glVertexAttribPointer(yuvTexCoordHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
            checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(yuvTexCoordHandle);
            checkGlError("glEnableVertexAttribArray maTextureHandle");
            
            // Packs the luma extent into xy and the texel size into zw, matching the texlayout
            // uniform read by the YUV vertex shader.
            GLES20.glUniform4f(texLayoutHandle,texLayoutX,texLayoutY,texelWidth, texelHeight);
            
            Matrix.setIdentityM(scaleMatrix, 0);
            scaleMatrix[0] = scaleX;
            // The Y scale stays positive here; the vertex UVs already put the first buffer row at
            // the top.
            scaleMatrix[5] = scaleY;
    
            GLES20.glUniformMatrix4fv(yuvMvpHandle, 1, false, scaleMatrix, 0);
            
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            checkGlError("glDrawArrays");
        }
        
        /**
         * renderPath keeps the last path used, so a redraw with no new data repeats the last
         * frame. When both an OES frame and YUV data arrive before one draw, the YUV branch runs
         * second and wins.
         */
        @Override
        public void onDrawFrame(GL10 glUnused) {
            // Latch the latest frame.
            if(frameAvailable){
            	// Cleared before the latch, so a frame arriving meanwhile is latched on the next draw.
            	synchronized (this) {
            		frameAvailable = false;
            	}
            	// Must run on the GL thread that owns the OES texture; it latches the newest
            	// queued frame and drops older ones.
            	surfaceTexture.updateTexImage();
            	surfaceTexture.getTransformMatrix(stMatrix);
            	renderPath=0;
            }
            if(vpDirty){
            	// Storage is re-specified before the sub-image upload, since glTexSubImage2D fails
            	// on a texture smaller than the upload size.
            	if (needsTextureRealloc) {
            		initVpTexture(textureWidth, textureHeight);
            		synchronized (this) {
            			needsTextureRealloc = false;
            		}
            	}
                uploadVpTexture();
                
                synchronized (this) {
                    vpDirty = false;
                }
                // From here on, redraws use the YUV texture until a new OES frame is latched.
                renderPath=1;
            }
            
            // The clear comes after texture updates so that parts of the view outside a
            // scaled-down quad are black.
            clearFrame();
            if(renderPath==0) 
            	drawOesFrame();
            if(renderPath==1)
            	drawYuvFrame();
        }
        
        /**
         * Called from the caller thread through setVideoDims; updates sizes and layout, then marks
         * storage for re-specification on the next YUV draw.
         */
        public void setFrameSize(int width, int height) {
            frameWidth = width;
            frameHeight = height;
            
            // Resize video texture
            int textureWidth = (frameWidth + 31) >> 5 << 5;
            // Width is rounded up to 32 and height gets half again for the chroma rows, rounding
            // up: 1000×720 gives 1024×1080, and 1000×481 gives 1024 × (481 + 241) = 1024×722.
            int textureHeight = frameHeight + ((frameHeight + 1) >> 1);
            
            // Check whether texture needs resizing 检查是否需要更改纹理大小
            if ((this.textureWidth != textureWidth) || (this.textureHeight != textureHeight)) {
                // The local textureWidth and textureHeight shadow the fields, so this test
                // compares the new size with the stored one.
                if (textures[1] > 0) {
                    GLES20.glDeleteTextures(1, this.textures, 1);
                }
                
                this.textureWidth = textureWidth;
                this.textureHeight = textureHeight;
            }

			// With a 1024-wide texture one texel is about 0.000977 in UV units.
			texelWidth = 1.0f / (float) this.textureWidth;
			texelHeight = 1.0f / (float) this.textureHeight;
			// For a 1000-wide frame in a 1024 texture, 1000 / 1024 ≈ 0.977, so the shader never
			// samples the padding columns.
			texLayoutX = 1.0f * frameWidth / (float) this.textureWidth;

            // Refits the quad for the new frame aspect, using the current view size and mode.
            setScaleMode(scaleMode);

            // Signal video texture will be sent on next draw
            synchronized (this) {
                // Set even when the size is unchanged, so each setFrameSize leads to a fresh
                // storage upload on the next YUV draw.
                needsTextureRealloc = true;
            }
        }
        
		/**
		 * Ratios are height over width; a quad scale above 1 overflows the view and is clipped,
		 * below 1 leaves black bars. Float division means a zero width gives an infinite or NaN
		 * ratio rather than an exception.
		 */
		public void setScaleMode(int mode) {
			float ratioView = 1.0f * viewHeight / viewWidth;
			float ratioFrame = 1.0f * frameHeight / frameWidth;
			float scaleXNew = 1.0f;
			float scaleYNew = 1.0f;

			switch (mode) {
			// Fill while keeping aspect: a 480/640 = 0.75 frame in a 1080/1920 = 0.5625 view gives
			// scaleY = 0.75 / 0.5625 ≈ 1.333, so the top and bottom are cropped.
			case 0:
				// 保持比例铺满
				if (ratioFrame > ratioView) {
					scaleYNew = ratioFrame / ratioView;
				} else {
					scaleXNew = ratioView / ratioFrame;
				}
				break;
			// Both scales stay 1, so the frame stretches over the whole viewport.
			case 1:
				// 拉伸铺满
				break;
			// Fit while keeping aspect: the same 0.75 frame in a 0.5625 view gives scaleX = 0.5625
			// / 0.75 = 0.75 with scaleY 1, leaving bars at the sides.
			case 2:
				// 保持比例适应
				if (ratioFrame > ratioView) {
					scaleXNew = ratioView / ratioFrame;
				} else {
					scaleYNew = ratioFrame / ratioView;
				}
				break;
			// Modes 3 to 5 fit a fixed target ratio instead of the frame's own: 0.8 here, 0.75 in
			// mode 4 and 0.5625 in mode 5.
			case 3:
				// 5:4
				if (0.8f > ratioView) {
					scaleXNew = ratioView / 0.8f;
				} else {
					scaleYNew = 0.8f / ratioView;
				}
				break;
			case 4:
				// 4:3
				if (0.75f > ratioView) {
					scaleXNew = ratioView / 0.75f;
				} else {
					scaleYNew = 0.75f / ratioView;
				}
				break;
			case 5:
				// 16:9
				if (0.5625f > ratioView) {
					scaleXNew = ratioView / 0.5625f;
				} else {
					scaleYNew = 0.5625f / ratioView;
				}
				break;
			// Maps one frame pixel to one view pixel: a 640×480 frame in a 1920×1080 view gives
			// scaleX 640 / 1920 ≈ 0.333 and scaleY 480 / 1080 ≈ 0.444.
			case 6:
				// 原始大小
				scaleXNew = 1.0f * frameWidth/viewWidth;
                scaleYNew = 1.0f * frameHeight/viewHeight;
				break;
			// Any other mode value behaves like mode 2 but is stored as given.
			default:
				if(ratioFrame > ratioView) {
					scaleXNew = ratioView / ratioFrame;
                } else {
                    scaleYNew = ratioFrame / ratioView;
                }
                break;
            }

			scaleX = scaleXNew;
			scaleY = scaleYNew;
			this.scaleMode = mode;
		}

		/**
		 * The viewport always covers the whole view; the aspect handling is done by scaling the
		 * quad, not by the viewport.
		 */
		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			viewWidth = width;
			viewHeight = height;
			setScaleMode(scaleMode);
		}
		/**
		 * Compiles and links the OES program, then looks up its attribute and uniform locations,
		 * throwing if any one of them is missing. Returns 0 only when compiling or linking failed.
		 */
		private int createOesProgram(){
			int program;

			program = createProgram(oesVertexShader, oesFragmentShader);
			if (program == 0) {
				return 0;
			}

			oesPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
			checkGlError("glGetAttribLocation aPosition");
			if (oesPositionHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for aPosition");
			}

			oesTexCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
			checkGlError("glGetAttribLocation aTextureCoord");
			if (oesTexCoordHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for aTextureCoord");
			}

			oesMvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
			checkGlError("glGetUniformLocation uMVPMatrix");
			if (oesMvpHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for uMVPMatrix");
			}

			stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
			checkGlError("glGetUniformLocation uSTMatrix");
			if (stMatrixHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for uSTMatrix");
			}
			return program;
		}
		/**
		 * Builds the YUV program and stores its handles in the yuv fields; returns 0 when
		 * compiling or linking failed.
		 */
		private int createYuvProgram(){
			int program;

			program = createProgram(yuvVertexShader, yuvFragmentShader);
			if (program == 0) {
				return 0;
			}

			yuvPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
			checkGlError("glGetAttribLocation aPosition");
			if (oesPositionHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for aPosition");
			}

			yuvTexCoordHandle = GLES20.glGetAttribLocation(program, "vTexcoord");
			checkGlError("glGetAttribLocation aTextureCoord");
			if (oesTexCoordHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for aTextureCoord");
			}

			yuvMvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
			checkGlError("glGetUniformLocation uMVPMatrix");
			if (oesMvpHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for uMVPMatrix");
			}
			
			// The texlayout location is checked against -1 before the program is returned.
			texLayoutHandle = GLES20.glGetUniformLocation(program, "texlayout");
			checkGlError("glGetUniformLocation texlayout");
			if (texLayoutHandle == -1) {
				throw new RuntimeException(
						"Could not get attrib location for uniform texlayout");
			}
			return program;
		}
        /**
         * Runs on the GL thread for each new EGL context, including after the context is lost, so
         * programs, textures and the SurfaceTexture are all rebuilt here.
         */
        @Override
        public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        	// If either program fails, the method returns before any texture or SurfaceTexture is
        	// made, so no OES frames can arrive.
        	programs[0]=createOesProgram();
        	if (programs[0] == 0) {
        		return;
        	}
        	programs[1]=createYuvProgram();
        	if (programs[1] == 0) {
        		return;
        	}
    
            // Generates two texture names: slot 0 for the OES texture and slot 1 for the YUV
            // texture.
            GLES20.glGenTextures(2, textures, 0);
            
            // Construct and initialise our surface texture
            final int tid = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tid);
            checkGlError("glBindTexture mTextureID");
            
            // Can't do mipmapping with mediaplayer source
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            // Linear interpolation
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            
            // A recreated GL surface replaces the SurfaceTexture and Surface of the previous one,
            // which are released here.
            release();
            if (surface != null) {
                surface.release();
            }
            // The SurfaceTexture streams into the OES texture tid, and this renderer is told when
            // a frame is ready.
            surfaceTexture = new SurfaceTexture(tid);
            surfaceTexture.setOnFrameAvailableListener(this);
            // Stored in the outer view's field, which getSurface returns for the decoder to draw
            // into.
            surface=new Surface(surfaceTexture);
            
            final int tid2= textures[1];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tid2);
            
            // Nearest filtering for minification
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            // Linear interpolation
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // We want a clamping to edge
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            
            
            // Reset some flags here. The new YUV texture has no storage yet, so the next upload
            // allocates it first.
            synchronized (this) {
                // Drops any frame flag left from the old SurfaceTexture, since it has been
                // released.
                frameAvailable = false;
                needsTextureRealloc = true;
            }
        }
        
        /**
         * Called off the GL thread once new bytes are in vpBuffer; the flag is written under the
         * lock, and requestRender schedules a draw because the view renders only on request.
         */
        public synchronized void requestFrameUpdate() {
            vpDirty = true;
            requestRender();
        }

        /**
         * The SurfaceTexture may call this on any thread, so it only sets the flag and asks for a
         * draw; the latch happens later in onDrawFrame on the GL thread.
         */
        public synchronized void onFrameAvailable(SurfaceTexture st) {
            frameAvailable = true;
            requestRender();
        }
        
        /** Creates and compiles a shader; returns 0 on failure */
        private int compileShader(int type, String source) {
            // glCreateShader returns 0 on failure, and that 0 is passed straight back; a shader
            // that fails to compile is logged, deleted and reported as 0.
            int shader = GLES20.glCreateShader(type);
            if (shader != 0) {
                GLES20.glShaderSource(shader, source);
                GLES20.glCompileShader(shader);
    
                int[] compiled = new int[1];
                GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
                if (compiled[0] == 0) {
                    Log.e("VideoRender", "Could not compile shader " + type + ":");
                    Log.e("VideoRender", GLES20.glGetShaderInfoLog(shader));
                    GLES20.glDeleteShader(shader);
                    shader = 0;
                }
            }
            return shader;
        }
        
        /** Creates and links an OpenGL program; returns 0 on failure */
        private int createProgram(String vertex, String fragment) {
            // Stops at the first shader that fails, returning 0, so the callers can return 0
            // without linking.
            int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
            if (vs == 0) {
                return 0;
            }
            int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
            if (fs == 0) {
                return 0;
            }
    
            int program = GLES20.glCreateProgram();
            if (program != 0) {
                GLES20.glAttachShader(program, vs);
                checkGlError("glAttachShader");
                GLES20.glAttachShader(program, fs);
                checkGlError("glAttachShader");
                GLES20.glLinkProgram(program);
    
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                // A failed link is logged and the program deleted, so the callers never keep a
                // partly built program.
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    Log.e("VideoRender", "Could not link program: ");
                    Log.e("VideoRender", GLES20.glGetProgramInfoLog(program));
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
            }
            return program;
        }
        
        /** Check for any GLES errors */
        private void checkGlError(String op) {
            // Throws on the first pending error, so the loop never drains more than one error; on
            // the GL thread the RuntimeException ends the current GL callback.
            int error;
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.e("VideoRender", op + ": glError " + error);
                throw new RuntimeException(op + ": glError " + error);
            }
        }
        
        /**
         * Nulls the reference after releasing, so a second call, such as recycle after
         * onSurfaceCreated, does nothing.
         */
        public void release() {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }
}
