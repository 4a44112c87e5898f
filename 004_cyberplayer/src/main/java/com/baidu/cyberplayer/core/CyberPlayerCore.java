/*
 * Bridges Java callers to a native media player core. Static setters collect native library
 * locations and options; init loads the libraries and starts a listener HandlerThread;
 * prepareAsync starts a worker thread that waits for the display surface, then hands the options
 * and the media path to native code. Native code reports back through ReceiverValue_callback,
 * which stores queried values under per-value locks, moves playerState from PREPARING through
 * NATIVEPREPARED to PREPARED or back to IDLE, and posts events that EventHandler turns into
 * listener calls. start, pause, seekTo and the value getters act only in PREPARED, and each getter
 * waits up to one second for the matching callback. Most state is static, so every instance in the
 * process shares it.
 */
package com.baidu.cyberplayer.core;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.baidu.cyberplayer.utils.Logger;
import com.baidu.cyberplayer.utils.CodecUtil;
import com.baidu.cyberplayer.utils.NetworkUtil;
import com.baidu.cyberplayer.utils.PermissionChecker;
import com.baidu.cyberplayer.utils.StatisticPoster;
import com.baidu.cyberplayer.utils.ConfigStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CyberPlayerCore {

    // Lock variables for get synchronized result in main thread
    private static final Object lockDuration = new Object();
    private static final Object lockPosition = new Object();
    private static final Object lockVideoWidth = new Object();
    private static final Object lockVideoHeight = new Object();
    private static final Object lockPlaying = new Object();
    /**
     * lockSurface wakes PrepareRunnable when surfaceCreated runs. lockStop wakes a stop() that is
     * waiting out PLAYER_PREPARING, and is notified by callback case 11 and by the error event.
     * lockPrepare is notified each time released changes in prepareAsync, release and reset.
     */
    private static final Object lockSurface = new Object();
    private static final Object lockStop = new Object();
    private static final Object lockPrepare = new Object();

    /**
     * Static display view shared by all instances. setSurface sets it only while idle, and
     * surfaceDestroyed clears it; after that a prepare without a ready surface fails with error
     * 304.
     */
    private static CyberPlayerSurface sDisplayView = null;
    /**
     * True between surfaceCreated and surfaceDestroyed; PrepareRunnable checks it before and after
     * its 5 s wait.
     */
    private boolean surfaceReady = false;
    /**
     * Static map reused by every prepareAsync. path and User-Agent are overwritten each time and
     * read back by PrepareRunnable.
     */
    private static ContentValues prepareParams = new ContentValues();
    private static String userAgent = null;
    private String dataSource = null;
    /**
     * Static, so postEvent, called from the static native callback, reaches the handler created by
     * the most recent init.
     */
    private static EventHandler eventHandler;
    private HandlerThread eventThread;

    private boolean keepScreenOnAllowed;
    private boolean keepScreenOn;
    private PowerManager.WakeLock wakeLock = null;

    // Audio
    private static Object audioBuffer = null;
    private static Thread audioThread = null;
    private static AudioTrack audioTrack = null;

    // Prepare thread
    private Thread prepareThread = null;

    // Frame video data.
    private static int frameWidth = 0;
    /**
     * frameWidth and frameHeight are the decoded frame size unpacked by callback cases 12 and 15
     * and used for the display buffer and takeSnapshot. rotation is the field unpacked alongside
     * them.
     */
    private static int frameHeight = 0;
    private static int rotation = 0;
    private static int logLevel = 0;
    private static long bufferSize = 0;
    /**
     * Written by ReceiverValue_callback and read by the getters on the caller's thread, so these
     * values are volatile.
     */
    private static volatile int currentPositionMs = 0;
    private static volatile int durationMs = 0;
    private static volatile int videoWidth = 0;
    private static volatile int videoHeight = 0;
    private static int bitrate = 0;
    private static volatile boolean playing = false;
    /**
     * While true, postEvent drops every event. release and reset set it after stop; prepareAsync
     * and the end of reset clear it.
     */
    private static boolean released = false;

    public static Context mNativeContext = null;
    private static String fallbackLibraryPath = null;
    private static String libraryPath = null;
    private static String coreLibraryFile = null;
    private static String playerLibraryFile = null;
    /**
     * Goes IDLE to PREPARING in prepareAsync, to NATIVEPREPARED on callback 11, then to PREPARED
     * on callback 5. Errors (callback 6), completion (callback 7), PrepareRunnable failures,
     * release and reset return it to IDLE.
     */
    private static PlayerState playerState = PlayerState.PLAYER_IDLE;

    // Start time of playback, used for the play duration statistics
    private long playStartTime = -1;
    // Current network type
    private static String networkType = "";

    /**
     * Used by init as the directory of libcyberplayer.so and as the fallback directory of the core
     * library; it must be set before init.
     */
    public static void setNativeFilesDirectory(String path) {
        fallbackLibraryPath = path;
    }

    /**
     * Preferred directory for libcyberplayer-core.so, used by init only when the files directory
     * is also set.
     */
    public static void setNativeLibsDirectory(String path) {
        libraryPath = path;
    }

    /**
     * When both paths are set, init loads them with System.load, the player library first, and
     * ignores both directories.
     */
    public static void setNativeLibsFileName(String playerLib, String coreLib) {
        coreLibraryFile = coreLib;
        playerLibraryFile = playerLib;
    }

    // Set when init() cannot load the native libraries
    public static boolean nativeLibError = false;
    // Set once the native core has prepared a media in this process
    public static boolean initialized = false;
    private static int decodeMode = 1;
    private static String customHeaders = null;
    // Settings for the native core given before it runs; PrepareRunnable hands them on
    private static ContentValues nativeOptions = new ContentValues();

    /**
     * Applies the option at once, unlike the setters below, which store into nativeOptions for
     * PrepareRunnable to forward at the next prepare.
     */
    private static native void nativeSetOption(String key, String value);

    /**
     * Applied only by init, and only when greater than 0, so it must be set before init.
     */
    public static void setNativeBufferSize(long size) {
        bufferSize = size;
    }

    /**
     * Copied into prepareParams at the next prepareAsync and passed to nativeInitpath.
     */
    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    /**
     * Passed unchanged as the headers argument of nativeInitpath.
     */
    public static void setCustomHttpHeader(String headers) {
        customHeaders = headers;
    }

    /**
     * Stored as the ak and sk options; they reach native code only when a later prepare runs
     * PrepareRunnable.
     */
    public static void setKeys(String ak, String sk) {
        nativeOptions.put("ak", ak);
        nativeOptions.put("sk", sk);
    }

    /**
     * Stored as a Float that PrepareRunnable converts with String.valueOf, so 2.5f is sent as
     * "2.5".
     */
    public static void setCacheTime(float seconds) {
        nativeOptions.put("cache-time", seconds);
    }

    /**
     * A repeated key replaces the earlier value. Nothing in this class clears nativeOptions, so
     * entries stay for every later prepare.
     */
    public static void setParametKey(String key, String value) {
        nativeOptions.put(key, value);
    }

    public static void setP2pCachePath(String path) {
        nativeOptions.put("p2p-cache-path", path);
    }

    /**
     * Booleans reach native code as the strings "true" or "false".
     */
    public static void setEnableP2p(boolean enable) {
        nativeOptions.put("p2p", enable);
    }

    public static void setEnableDolby(boolean enable) {
        nativeOptions.put("dolby", enable);
    }

    public static void setRetainLastFrame(boolean enable) {
        nativeOptions.put("retain-last-frame", enable);
    }

    public static void setExtSubtitleFile(String file) {
        nativeOptions.put("ext-subtitle-file", file);
    }

    // the token that decrypts encrypted (HLS) media: for playing, and, with setDrmToken, for readMetaData
    public static void setDecryptTokenForHLS(String token) {
        nativeOptions.put("drm-token", token);
    }

    /**
     * Goes straight to nativeSetOption, so it takes effect without a prepare.
     */
    public void setDrmToken(String token) {
        nativeSetOption("drm-token", token);
    }

    // CyberPlayer's DECODE_SW, DECODE_MHW or DECODE_MHW_AUTO; CyberPlayerSurface picks its renderer by it
    public void setDecodeMode(int mode) {
        decodeMode = mode;
    }

    public static int getDecodeMode() {
        return decodeMode;
    }

    /**
     * The path from setDataSource; release and reset set it back to null.
     */
    public String getCurrentPlayingUrl() {
        return dataSource;
    }

    public native void setSubtitleVisibility(int isShow);
    public native void setSubtitleColor(int color);
    public native void setSubtitleFontScale(int fontScale);
    public native void setSubtitleAlignMethod(int alignMethod);
    public native void manualSyncSubtitle(int msec);
    public native int openExtSubFile(String path);
    public native int[] getSupportedBitrateKb();
    public native String[] getSupportedResolutionKb();
    public native void nativeSetResolutionType(int type);
    /**
     * Called by readMetaData only when configure gave a positive width and height.
     */
    private native ByteBuffer nativeGetThumbnail(String url, int width, int height, int format);

    /**
     * The current frame as a grey bitmap, from the luma rows of the surface's frame buffer (rows of
     * the width rounded up to 32); null unless this core is prepared and a frame size is known.
     */
    public Bitmap takeSnapshot() {
        ByteBuffer frame = (sDisplayView != null) ? sDisplayView.getVPBuf() : null;
        if (playerState != PlayerState.PLAYER_PREPARED || frame == null || frameWidth <= 0 || frameHeight <= 0) {
            return null;
        }
        // Rounds the width up to a multiple of 32 to get the row stride. A width of 100 gives
        // ((100 + 31) >> 5) << 5 = 128, so pixel (3, 2) is read at 2 * 128 + 3 = 259.
        int stride = (frameWidth + 31) >> 5 << 5;
        int[] pixels = new int[frameWidth * frameHeight];
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                int luma = frame.get(y * stride + x) & 0xff;
                // Each byte is masked to 0..255 and copied into red, green and blue with full
                // alpha, which gives a grey pixel.
                pixels[y * frameWidth + x] = 0xff000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
        return Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
    }

    // Media information: readMetaData also decodes a thumbnail into byteBuffer when configure
    // gave a size (format: BVideoView's RAW_YUV420, RAW_RGB565, RAW_ARGB8888 or BMP_OBJECT)
    private int thumbnailWidth = 0;
    private int thumbnailHeight = 0;
    private int thumbnailFormat = 0;
    public ByteBuffer byteBuffer = null;

    /**
     * A width or height of 0 turns thumbnail decoding off for later readMetaData calls.
     */
    public void configure(int width, int height, int format) {
        thumbnailWidth = width;
        thumbnailHeight = height;
        thumbnailFormat = format;
    }

    public CBMetaData readMetaData(String url) {
        // Cleared first, so byteBuffer never keeps an earlier thumbnail when no size is configured
        // or the native call returns none.
        byteBuffer = null;
        if (thumbnailWidth > 0 && thumbnailHeight > 0) {
            byteBuffer = nativeGetThumbnail(url, thumbnailWidth, thumbnailHeight, thumbnailFormat);
        }
        return nativeGetMetaData(url);
    }

    /**
     * Stores the context in the static mNativeContext, which every instance shares and release
     * clears.
     */
    public CyberPlayerCore(Context context) {
        mNativeContext = context;
        PermissionChecker.checkPermission(context, "android.permission.INTERNET");
    }

    /**
     * Must run before any prepare. It loads the native libraries, then starts the HandlerThread
     * whose looper EventHandler uses, resets the state and pushes the stored log level and buffer
     * size. On a load failure it returns before any of that.
     */
    public void init() {
        try {
        if (coreLibraryFile != null && playerLibraryFile != null) {
            System.load(playerLibraryFile);
            System.load(coreLibraryFile);
        } else if (libraryPath != null && fallbackLibraryPath != null) {
            if (CodecUtil.fileExists(libraryPath + File.separator + "libcyberplayer-core.so")) {
                System.load(libraryPath + File.separator + "libcyberplayer-core.so");
                Log.d("CyberPlayerCore", "loading " + libraryPath + File.separator + "libcyberplayer-core.so");
            } else {
                System.load(fallbackLibraryPath + File.separator + "libcyberplayer-core.so");
                Log.d("CyberPlayerCore", "loading " + fallbackLibraryPath + File.separator + "libcyberplayer-core.so");
            }
            System.load(fallbackLibraryPath + "/libcyberplayer.so");
            Log.d("CyberPlayerCore", "loading " + fallbackLibraryPath + "/libcyberplayer.so");
        } else if (fallbackLibraryPath != null) {
            System.load(fallbackLibraryPath + File.separator + "libcyberplayer-core.so");
            System.load(fallbackLibraryPath + "/libcyberplayer.so");
            Log.d("CyberPlayerCore", "loading " + fallbackLibraryPath);
        } else {
            // With no paths given, both libraries are resolved by name from the app's library
            // path.
            System.loadLibrary("cyberplayer-core");
            System.loadLibrary("cyberplayer");
            Log.d("CyberPlayerCore", "loadLibrary");
        }
        } catch (UnsatisfiedLinkError e) {
            // BVideoView reads this and reports MEDIA_ERROR_EIO instead of playing
            nativeLibError = true;
            Log.e("CyberPlayerCore", "native library load failed: " + e.getMessage());
            return;
        }
        // Listener callbacks run on this background thread, not on the thread that calls the
        // player.
        eventThread = new HandlerThread("player listeners handler thread", 0);
        eventThread.start();
        eventHandler = new EventHandler(this, eventThread.getLooper());
        playerState = PlayerState.PLAYER_IDLE;

        nativeSetLogLevel(logLevel);

        // duration
        playStartTime = -1;

        if (bufferSize > 0) {
            nativeSetBufferSize(bufferSize);
        }
    }

    /**
     * Values outside 0..5 are ignored. The level reaches native code only in init, so it must be
     * set before init.
     */
    public static void setLogLevel(int level) {
        if (level >= 0 && level <= 5) {
            logLevel = level;
        }
    }

    private native String nativeGetVersion();
    private native void nativeSetLogLevel(int level);
    private native void nativeSetBufferSize(long size);

    public String getCoreVersion() {
        return nativeGetVersion();
    }

    public int renderMode = 2;

    /**
     * Any mode other than 1 or 2 falls back to 2. The view is updated at once only when prepared;
     * otherwise PrepareRunnable applies renderMode after initialising the view.
     */
    public void setScalingMode(int mode) {
        if (mode == 1 || mode == 2) {
            renderMode = mode;
        } else {
            renderMode = 2;
        }

        if ((playerState == PlayerState.PLAYER_PREPARED) && sDisplayView != null) {
            sDisplayView.setDisplayMode(renderMode);
        }
    }

    /* Player states */
    private enum PlayerState {
        PLAYER_IDLE,
        PLAYER_PREPARING,
        PLAYER_NATIVEPREPARED,
        PLAYER_PREPARED
    }

    /**
     * The GLES version is sent to native code in any state, but the view itself is swapped only
     * while idle.
     */
    public void setSurface(CyberPlayerSurface surfaceView) {
        if (null == surfaceView) {
            return;
        }
        boolean isGles2 = surfaceView.mGL20Support;
        if (isGles2) {
            nativeSetGlesVersion(1);
        } else {
            nativeSetGlesVersion(0);
        }
        Log.w("CyberPlayerCore", "glver" + isGles2);
        if (playerState == PlayerState.PLAYER_IDLE) {
            sDisplayView = surfaceView;

            if (sDisplayView != null) {
                // Detaches the callback from the previous holder, so only the current view's
                // surface events reach surfaceCallback.
                if (surfaceHolder != null) {
                    surfaceHolder.removeCallback(surfaceCallback);
                }
                surfaceHolder = sDisplayView.getHolder();
                surfaceHolder.addCallback(surfaceCallback);
                sDisplayView.setDisplayMode(renderMode);
            } else {
                surfaceHolder = null;
            }
        }
    }

    /**
     * Read only at the next prepareAsync.
     */
    public void setDataSource(String path) {
        dataSource = path;
    }

    /* Start preparing on a separate thread. */
    public void prepareAsync() throws IllegalStateException {
        Log.i("CyberPlayerCore", "prepare async begin");
        // Clears released first, so events from this preparation are delivered again after a reset
        // or release.
        synchronized (lockPrepare) {
            released = false;
            lockPrepare.notify();
        }
        if (playerState == PlayerState.PLAYER_IDLE) {
            // A prepare thread that has not been joined blocks a new one. The error, completion,
            // release and reset paths join it and clear the field.
            if (prepareThread != null) {
                throw new IllegalStateException("player status is idle, but the thread is running");
            }
            prepareParams.put("path", dataSource);
            prepareParams.put("User-Agent", userAgent);

            playStartTime = -1;
            prepareThread = new Thread(new PrepareRunnable(prepareParams), "SDLThread");
            // The state becomes PREPARING before the thread starts, so a quick failure in
            // PrepareRunnable that sets IDLE is not overwritten afterwards.
            playerState = PlayerState.PLAYER_PREPARING;
            prepareThread.start();
            Log.i("CyberPlayerCore", "main thread start" + playerState);
            // Recorded for the error and completion statistics records.
            networkType = NetworkUtil.getNetworkType(mNativeContext);
            Log.i("CyberPlayerCore", "Current network type: " + networkType);
        }
        Log.i("CyberPlayerCore", "prepare async end");
    }

    /**
     * Acts only when prepared and not already playing, so a second start does not send the toggle
     * again.
     */
    public void start() throws IllegalStateException {
        if (playerState == PlayerState.PLAYER_PREPARED && !isPlaying()) {
            // toggles play/pause in native code
            onNativeMsgSend(32778, 0);
            // Starts the play-time measure used by the completion statistics.
            playStartTime = System.currentTimeMillis();

            // 统计
            if (CodecUtil.isNetworkUrl(dataSource)) {
                StatisticPoster.getInstance(mNativeContext).checkAndSend();
            }
        }
    }

    /**
     * In PLAYER_PREPARING this blocks with no timeout until native code reports case 11 or an
     * error ends the preparation; the state is checked under lockStop, so a notify sent before the
     * wait is not lost. Only then is the stop message sent.
     */
    public void stop() throws IllegalStateException {
        Log.i("CyberPlayerCore", "enter stop");
        if (playerState == PlayerState.PLAYER_IDLE) {
            return;
        } else if (playerState == PlayerState.PLAYER_PREPARING) {
            synchronized (lockStop) {
                try {
                    while (playerState == PlayerState.PLAYER_PREPARING) {
                        lockStop.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Sent once preparation has ended, whether it reached NATIVEPREPARED or an error set
            // IDLE.
            onNativeMsgSend(32779, 1);
        } else if (playerState == PlayerState.PLAYER_NATIVEPREPARED || playerState == PlayerState.PLAYER_PREPARED) {
            onNativeMsgSend(32779, 1);
        }
    }

    public void pause() throws IllegalStateException {
        if (playerState == PlayerState.PLAYER_PREPARED && isPlaying()) {
            // toggles play/pause in native code
            onNativeMsgSend(32778, 0);
        }
    }

    /**
     * Asks native code for the value and waits up to 1000 ms on lockVideoWidth, which callback
     * case 2 notifies. It then returns videoWidth as stored, which after a timeout is the last
     * value received. It returns 0 when not prepared or when interrupted.
     */
    public int getVideoWidth() {
        if (playerState == PlayerState.PLAYER_PREPARED) {
            onNativeMsgSend(32774, 0);
            synchronized(lockVideoWidth) {
                try {
                    lockVideoWidth.wait(1000);
                    return videoWidth;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Same handshake as getVideoWidth, using lockVideoHeight and callback case 3.
     */
    public int getVideoHeight() {
        if (playerState == PlayerState.PLAYER_PREPARED) {
            onNativeMsgSend(32773, 0);
            synchronized(lockVideoHeight) {
                try {
                    lockVideoHeight.wait(1000);
                    return videoHeight;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }

        return 0;
    }

    public native CBMetaData nativeGetMetaData(String key);

    /**
     * Outside PREPARED this reports false whatever the last playing value was.
     */
    public boolean isPlaying() {
        if(playerState == PlayerState.PLAYER_PREPARED) {
            return playing;
        } else {
            return false;
        }
    }

    /**
     * The argument is scaled by 1000 and truncated to int, so 12.5 is sent as 12500.
     */
    public void seekTo(double msec) throws IllegalStateException {
        if (playerState == PlayerState.PLAYER_PREPARED) {
            onNativeMsgSend(32789, (int) (msec * 1000));
        }
    }

    /**
     * Waits up to 1000 ms for callback case 0, then converts the stored milliseconds to seconds:
     * 83500 becomes 83.5.
     */
    public double getCurrentPosition() {
        if (playerState == PlayerState.PLAYER_PREPARED) {
            onNativeMsgSend(32771, 0);
            synchronized(lockPosition) {
                try {
                    lockPosition.wait(1000);
                    return currentPositionMs / 1000.0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Waits for callback case 1 and returns seconds; negative native durations have already been
     * clamped to 0.
     */
    public double getDuration() {
        if (playerState == PlayerState.PLAYER_PREPARED) {
            onNativeMsgSend(32772, 0);
            synchronized(lockDuration) {
                try {
                    lockDuration.wait(1000);
                    return durationMs / 1000.0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Mode 0 returns getDuration() in seconds, mode 2 returns the last bitrate from callback case
     * 19, and any other mode returns -1.
     */
    public double getDurationByMode(int what) {
        double retv = -1;

        if (what == 0) {
            retv = getDuration();
        } else if (what == 2) {
            retv = bitrate;
        }

        return retv;
    }

    /**
     * Full teardown: stops native playback, suppresses further events, joins the prepare thread,
     * frees the display buffer, clears the shared values and the context, and ends the event
     * thread.
     */
    public void release() {
        if (playerState == PlayerState.PLAYER_IDLE) {
            Log.e("CyberPlayerCore", "player statu idle wait thread quit");
            if (prepareThread != null) {
                stop();
            }

            // The idle path clears no fields; it only waits for the prepare thread and stops the
            // listener thread.
            joinPrepareThread();
            eventThread.quit();
            return;
        }

        // stop comes first and then released becomes true, so events native code posts while
        // shutting down are dropped before the prepare thread is joined.
        stop();
        synchronized (lockPrepare) {
            released = true;
            lockPrepare.notify();
        }

        joinPrepareThread();
        if (sDisplayView != null) {
            sDisplayView.destroyByteBuffer();
        }

        mNativeContext = null;
        audioBuffer = null;
        audioThread = null;
        audioTrack = null;
        currentPositionMs = 0;
        durationMs = 0;
        videoWidth = 0;
        videoHeight = 0;
        bitrate = 0;
        playing = false;
        dataSource = null;
        playerState = PlayerState.PLAYER_IDLE;

        // Once this looper quits, the instance delivers no more events until init runs again.
        eventThread.quit();

        // statistics
        playStartTime = System.currentTimeMillis();
    }

    /**
     * Like release, but it keeps the context, the event thread, the video size and the bitrate,
     * and clears released at the end so the next prepare reports events.
     */
    public void reset() {
        if (playerState == PlayerState.PLAYER_IDLE) {
            joinPrepareThread();
            return;
        }
        stop();
        synchronized (lockPrepare) {
            released = true;
            lockPrepare.notify();
        }

        joinPrepareThread();
        audioBuffer = null;
        audioThread = null;
        audioTrack = null;
        currentPositionMs = 0;
        durationMs = 0;
        playing = false;
        dataSource = null;
        playerState = PlayerState.PLAYER_IDLE;
        released = false;

        // statistics
        playStartTime = System.currentTimeMillis();
    }

    /**
     * Sends a numeric command with one int argument to native code; replies, if any, arrive
     * through ReceiverValue_callback.
     */
    private native void onNativeMsgSend(int msg, int args);

    /**
     * Blocks until PrepareRunnable.run returns, then clears prepareThread so prepareAsync may
     * start another; it does nothing when no thread is recorded.
     */
    public void joinPrepareThread() {
        if (prepareThread != null) {
            try {
                prepareThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            prepareThread = null;
        }
    }

    // 异步事件处理类
    class EventHandler extends Handler {
        private CyberPlayerCore player;
        private JSONObject statsJson;

        public EventHandler(CyberPlayerCore player, Looper looper) {
            super(looper);
            this.player = player;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                return;
            }
            switch (msg.what) {
                case 100: // error
                    // Joins the prepare thread before calling the listeners, so prepareThread is
                    // null and prepareAsync will not throw if a listener prepares again.
                    player.joinPrepareThread();
                    boolean error_was_handled = false;
                    if (errorListener != null) {
                        // onError returning true marks the error as handled and suppresses
                        // onCompletion.
                        error_was_handled = errorListener.onError(player, msg.arg1, msg.arg2);
                    }
                    if (completionListener != null && !error_was_handled) {
                        completionListener.onCompletion(player);
                    }

                    // Wakes a stop() waiting in PREPARING. Callback case 6 has already set IDLE,
                    // so its wait loop ends.
                    synchronized (lockStop) {
                        lockStop.notify();
                    }

                    // 统计
                    statsJson = new JSONObject();
                    // Builds the error statistics record, with the error code from arg1, and
                    // passes it to ConfigStore.apply; a JSON failure is only logged.
                    try {
                        statsJson.put("04", dataSource);
                        statsJson.put("10", msg.arg1);
                        statsJson.put("03", networkType);
                        statsJson.put("01", "010201");
                        ConfigStore.apply(mNativeContext, statsJson);
                    } catch (JSONException e) {
                        statsJson = null;
                        Log.d("CyberPlayerCore", "error:" + e.getMessage());
                    }

                    // 关闭屏幕常亮
                    setScreenOn(false);

                    break;
                case 7: // seek completed
                    if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(player);
                    }
                    break;
                case 6: // buffering update
                    if (bufferingUpdateListener != null) {
                        bufferingUpdateListener.onBufferingUpdate(player, msg.arg1);
                    }
                    break;
                case 2: // playback complete
                    // Joins the prepare thread before notifying, as the error path does.
                    player.joinPrepareThread();

                    if (completionListener != null) {
                        Logger.info("CyberPlayerCore", "CyberPlayer on complete->listener oncomplete");
                        completionListener.onCompletion(player);
                    }

                    // 统计消耗的时间
                    int duration = 0;
                    // Seconds since start(), truncated: 125400 ms elapsed gives 125. The value -1
                    // means start() has not run since init or the last prepareAsync.
                    if (playStartTime != -1) {
                        duration = (int)((System.currentTimeMillis() - playStartTime) / 1000d);
                        Logger.debug("CyberPlayerCore", "Video play duration: " + duration);
                    } else {
                        Logger.warn("CyberPlayerCore", "No duration infomation!");
                    }

                    // 统计
                    statsJson = new JSONObject();
                    // The completion record carries the size, the native duration in milliseconds
                    // and the measured play seconds.
                    try {
                        statsJson.put("04", dataSource);
                        statsJson.put("05", videoWidth);
                        statsJson.put("06", videoHeight);
                        statsJson.put("07", durationMs);
                        statsJson.put("08", duration);
                        statsJson.put("03", networkType);
                        statsJson.put("01", "010101");
                        ConfigStore.apply(mNativeContext, statsJson);
                    } catch (JSONException e) {
                        statsJson = null;
                        Log.d("CyberPlayerCore", "error:" + e.getMessage());
                    }

                    // 关闭屏幕常亮
                    setScreenOn(false);

                    break;
                case 1: // prepared
                    if (preparedListener != null) {
                        preparedListener.onPrepared(player);
                    }
                    break;
                case 3: // buffering
                    if (bufferingListener != null) {
                        bufferingListener.onPlayingBufferCache(player, msg.arg1);
                    }
                    break;
                case 200: // info
                    if (infoListener != null) {
                        infoListener.onInfo(player, msg.arg1, msg.arg2);
                    }
                    break;
                case 4: // playing
                    if (playingListener != null) {
                        playingListener.onPlaying(player);
                    }
                    break;
                // Width and height come from callback case 12.
                case 5: // video size changed
                    if (videoSizeChangedListener != null) {
                        videoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Each listener is set by its setter below and read on the event thread by EventHandler; when
     * one is null, its event is dropped.
     */
    private PreparedCallback preparedListener;
    private PlayingBufferCacheCallback bufferingListener;
    private CompletionCallback completionListener;
    private BufferingUpdateCallback bufferingUpdateListener;
    private SeekCompleteCallback seekCompleteListener;
    private OnPlayingListener playingListener;
    private VideoSizeChangedCallback videoSizeChangedListener;
    private ErrorCallback errorListener;
    private InfoCallback infoListener;

    public void setPreparedCallback(PreparedCallback listener) {
        preparedListener = listener;
    }

    public void setPlayingBufferCacheCallback(PlayingBufferCacheCallback listener) {
        bufferingListener = listener;
    }

    public void setCompletionCallback(CompletionCallback listener) {
        completionListener = listener;
    }

    public void setBufferingUpdateCallback(BufferingUpdateCallback listener) {
        bufferingUpdateListener = listener;
    }

    public void setSeekCompleteCallback(SeekCompleteCallback listener) {
        seekCompleteListener = listener;
    }

    public void setOnPlayingListener(OnPlayingListener listener) {
        playingListener = listener;
    }

    public void setVideoSizeChangedCallback(VideoSizeChangedCallback listener) {
        videoSizeChangedListener = listener;
    }

    public void setErrorCallback(ErrorCallback listener) {
        errorListener = listener;
    }

    public void setInfoCallback(InfoCallback listener) {
        infoListener = listener;
    }

    private StatusChangedCallback statusChangedListener;
    private NetworkSpeedCallback networkSpeedListener;
    private CompletionWithParamCallback completionWithParamListener;

    public void setStatusChangedCallback(StatusChangedCallback listener) {
        statusChangedListener = listener;
    }

    public void setNetworkSpeedCallback(NetworkSpeedCallback listener) {
        networkSpeedListener = listener;
    }

    public void setCompletionWithParamCallback(CompletionWithParamCallback listener) {
        completionWithParamListener = listener;
    }


    /**
     * Takes or frees the wake lock only when its held state differs from the request, then updates
     * the holder's keep-screen-on flag.
     */
    private void setScreenOn(boolean isScreenOn) {
        if (wakeLock != null) {
            if (isScreenOn && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!isScreenOn && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        keepScreenOn = isScreenOn;
        updateKeepScreenOn();
    }

    /**
     * The holder keeps the screen on only when both keepScreenOnAllowed and keepScreenOn are true;
     * without a holder, nothing changes.
     */
    private void updateKeepScreenOn() {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(keepScreenOnAllowed && keepScreenOn);
        }
    }

    /**
     * Opens the media in native code. The int selects the kind of source; PrepareRunnable always
     * passes 0.
     */
    private native void nativeInitpath(int type, String path, String user_agent, String headers);
    private static native void nativeSetVpTargetBuf (ByteBuffer mVideoBuff);
    private static native void nativeDetachVpTargetBuf();
    private static native void nativeSetGlesVersion(int version);

    private SurfaceHolder surfaceHolder = null;
    /**
     * Tracks surface readiness for PrepareRunnable and tears down the native frame target when the
     * surface goes away.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        public void surfaceCreated(SurfaceHolder holder) {
            // Sets the flag under the lock before notifying, so PrepareRunnable's second check
            // sees true once it wakes.
            synchronized (lockSurface) {
                surfaceReady = true;
                lockSurface.notify();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        // The view's texture is destroyed and the native target buffer detached while sDisplayView
        // is still set; the view is then dropped, so a later prepare needs setSurface again.
        public void surfaceDestroyed(SurfaceHolder holder) {
            if(sDisplayView != null) {
                sDisplayView.destroyVPTex();
            }
            nativeDetachVpTargetBuf();
            if (sDisplayView != null) {
                sDisplayView = null;
            }

            System.gc();

            surfaceReady = false;
        }
    };

    /* Audio */
    public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {

        int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

        // audioBuffer is sized from the requested frame count before that count is raised to the
        // track minimum: 1024 stereo 16-bit frames give a short[2048].
        if (is16Bit) {
            audioBuffer = new short[desiredFrames * (isStereo ? 2 : 1)];
        } else {
            audioBuffer = new byte[desiredFrames * (isStereo ? 2 : 1)];
        }

        // Use at least the minimum buffer size AudioTrack requires
        desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

        // The track buffer is in bytes. At 44100 Hz stereo 16-bit, frameSize is 4, and a minimum
        // of, say, 14144 bytes gives (14144 + 3) / 4 = 3536 frames, so the track gets 3536 * 4 =
        // 14144 bytes when 1024 frames were requested.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);

        audioStartThread();

        // Returns the array sized for the requested frames, not the enlarged track size.
        return audioBuffer;
    }

    /**
     * Starts the track and runs the native audio loop on a maximum-priority thread; audioInit must
     * have created audioTrack first.
     */
    public static void audioStartThread() {
        audioThread = new Thread(new Runnable() {
            public void run() {
                audioTrack.play();
                nativeRunAudioThread();
            }
        });
        audioThread.setPriority(Thread.MAX_PRIORITY);
        audioThread.start();
    }

    private static native void nativeRunAudioThread();

    /**
     * Writes the whole array, advancing by the count the track accepts. A result of 0 waits 1 ms
     * and retries; a negative result gives up on the rest. With a null buffer or no track it
     * returns at once.
     */
    public static void audioWriteShortBuffer(short[] buffer) {
        if (null == buffer || null == audioTrack) {
            return;
        }
        for (int i = 0; i < buffer.length; ) {
            int result = audioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch(InterruptedException e) {
                }
            } else {
                return;
            }
        }
    }

    /**
     * Same write loop as audioWriteShortBuffer, for 8-bit PCM.
     */
    public static void audioWriteByteBuffer(byte[] buffer) {
        if (null == buffer || null == audioTrack) {
            return;
        }
        for (int i = 0; i < buffer.length; ) {
            int result = audioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch(InterruptedException e) {
                }
            } else {
                return;
            }
        }
    }

    /**
     * Joins the audio thread first; it ends once nativeRunAudioThread returns, so the track is
     * stopped and released only after its player thread has finished.
     */
    public static void audioQuit() {
        if (audioThread != null) {
            try {
                audioThread.join();
            } catch(Exception e) {
            }
            audioThread = null;
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Entry point for values and events reported by native code. iIndex selects the meaning and
     * iGet carries the value; the method always returns 0.
     */
    public static int ReceiverValue_callback(int iGet, int iIndex) {
        switch (iIndex) {
            case 0:
                // Cases 0 to 3 store the value a getter asked for and notify the lock it waits on.
                // A value that arrives with no waiter is only stored.
                synchronized (lockPosition) {
                    currentPositionMs = iGet;
                    lockPosition.notify();
                }
                break;
            case 1:
                synchronized (lockDuration) {
                    durationMs = iGet;
                    // Negative durations are stored as 0, so getDuration never returns a negative
                    // number.
                    if(durationMs < 0) {
                        durationMs = 0;
                    }
                    lockDuration.notify();
                }
                break;
            case 2:
                synchronized (lockVideoWidth) {
                    videoWidth = iGet;
                    lockVideoWidth.notify();
                }
                break;
            case 3:
                synchronized (lockVideoHeight) {
                    videoHeight = iGet;
                    lockVideoHeight.notify();
                }
                break;
            case 4:
                synchronized (lockPlaying) {
                    // Here 0 means playing, while case 13 treats any non-zero value as playing.
                    playing = (iGet == 0);
                    lockPlaying.notify();
                }
                break;
            case 5:
                // Reaching PREPARED enables the control calls, and event 1 calls onPrepared.
                playerState = PlayerState.PLAYER_PREPARED;
                initialized = true;
                postEvent(1, 0, 0);
                break;
            case 6:
                playing = false;
                // IDLE is set before posting, so isPlaying, the stop wait loop and a new
                // prepareAsync see the ended preparation. iGet becomes arg1, the error code.
                playerState = PlayerState.PLAYER_IDLE;
                postEvent(100, iGet, 0);
                break;
            case 7:
                playing = false;
                playerState = PlayerState.PLAYER_IDLE;
                postEvent(2, 0, 0);
                break;
            case 8:
                // info: 701 buffering start, 702 buffering end
                postEvent(200, (iGet == 1) ? 701 : 702, 0);
                break;
            case 9:
                postEvent(7, iGet, 0);
                break;
            case 10:
                postEvent(4, 0, 0);
                break;
            case 11:
                // Native preparation is under way; this releases a stop() waiting on lockStop.
                playerState = PlayerState.PLAYER_NATIVEPREPARED;
                synchronized (lockStop) {
                    lockStop.notify();
                }
                break;
            case 12:
                // Unpacks height from bits 0 to 11, width from bits 12 to 23 and rotation from
                // bits 24 to 27: 0x015002D0 gives height 720, width 1280 and rotation 1.
                frameHeight = iGet & 0x00000fff;
                frameWidth = (iGet & 0x00fff000) >> 12;
                rotation = (iGet & 0x0f000000) >> 24;

                // The display buffer is created only with a view attached and both sizes positive;
                // the size is stored and event 5 is posted either way.
                if (sDisplayView != null && frameWidth > 0 && frameHeight > 0) {
                    sDisplayView.createVPTex(frameWidth, frameHeight, 0);
                    nativeSetVpTargetBuf(sDisplayView.getVPBuf());
                }

                videoWidth = frameWidth;
                videoHeight = frameHeight;
                postEvent(5, frameWidth, frameHeight);
                break;
            case 13:
                playing = (iGet != 0);
                postEvent(6, iGet, 0);
                break;
            case 15:
                // Same bit layout as case 12.
                int newWidth = (iGet & 0x00fff000) >> 12;
                int newHeight = iGet & 0x00000fff;
                int newRotation = (iGet & 0x0f000000) >> 24;

                if (sDisplayView != null) {
                    // The buffers are rebuilt only when the size changes, while the rotation is
                    // applied every time. Unlike case 12, this case posts no event and leaves
                    // videoWidth and videoHeight.
                    if (newWidth != frameWidth || newHeight != frameHeight) {
                        sDisplayView.destroyByteBuffer();
                        nativeDetachVpTargetBuf();
                        frameWidth = newWidth;
                        frameHeight = newHeight;
                        sDisplayView.createVPTex(frameWidth, frameHeight, 0);
                        nativeSetVpTargetBuf(sDisplayView.getVPBuf());
                    }
                    sDisplayView.setRotation(newRotation);
                }
                break;
            case 16:
                postEvent(3, iGet, 0);
                break;
            case 17:
                // info: video decoder open failed
                postEvent(200, 850, iGet);
                break;
            case 18:
                // info: audio decoder open failed
                postEvent(200, 851, iGet);
                break;
            case 19:
                // Read back by getDurationByMode(2).
                bitrate = iGet;
                break;
            default:

                break;
        }

        return 0;
    }

    /**
     * Drops the event while released is set or before any init has created the handler.
     */
    private static void postEvent(int msgType, int arg1, int arg2) {
        if (released) {
            return;
        }
        if (eventHandler != null) {
            // A new Message per event; sendMessage queues it for the event thread, so listeners
            // see events in the order they were posted.
            Message msg = new Message();
            msg.what = msgType;
            msg.arg1 = arg1;
            msg.arg2 = arg2 ;
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the prepare thread: waits for the surface, initialises the view, forwards the stored
     * options and opens the path in native code, which then drives the state through the
     * callbacks.
     */
    private class PrepareRunnable implements Runnable {
        private ContentValues params = null;

        public PrepareRunnable(ContentValues params) {
            this.params = params;
        }

        @Override
        public void run() {
            if (null == params) {
                return;
            }

            // Wait for the surface; error 304 if it does not become ready. Each error here ends the
            // preparation, so the player goes back to idle first, as on a native error.
            if (!surfaceReady) {
                if (sDisplayView == null) {
                    playerState = PlayerState.PLAYER_IDLE;
                    postEvent(100, 304, 0);
                    return;
                }

                // Waits once, for at most 5000 ms; surfaceCreated notifies lockSurface. The check
                // after the wait catches both a timeout and an interrupted wait.
                synchronized(lockSurface) {
                    try {
                        lockSurface.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!surfaceReady) {
                    playerState = PlayerState.PLAYER_IDLE;
                    postEvent(100, 304, 0);
                    return;
                }
            }

            // Initialises the view and reapplies renderMode, so a setScalingMode made before
            // preparation takes effect.
            sDisplayView.init();
            sDisplayView.setDisplayMode(renderMode);

            String path = params.getAsString("path");
            String ua = params.getAsString("User-Agent");

            // Every stored option is sent as a string before the path is opened, so options set
            // after this point wait for the next prepare.
            for (Map.Entry<String, Object> option : nativeOptions.valueSet()) {
                nativeSetOption(option.getKey(), String.valueOf(option.getValue()));
            }
            if (null != path) {
                // Passes the path and user agent from prepareParams and the static custom headers;
                // native code continues with callback cases 11 and 5.
                nativeInitpath(0, path, ua, customHeaders);
            } else {
                playerState = PlayerState.PLAYER_IDLE;
                // Error 301 is reported when no data source was set.
                postEvent(100, 301, 0);
            }
        }
    }

    // 定义OnPreparedListener接口
    public static interface PreparedCallback {
        /**
         * Called on the event thread after callback case 5 has set PLAYER_PREPARED.
         */
        void onPrepared(CyberPlayerCore player);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     */
    public static interface InfoCallback {
        /**
         * Called to indicate an info or a warning.
         *
         * @param player the CyberPlayerCore associated with this info.
         * @param info  the type of info.
         * @param extra extra information for the info.
         */
        boolean onInfo(CyberPlayerCore player, int info, int extra);
    }

    // 定义OnBufferingListener接口
    public static interface PlayingBufferCacheCallback {
        /**
         * percent is the value from native callback case 16.
         */
        void onPlayingBufferCache(CyberPlayerCore player, int percent);
    }

    // 定义OnBufferingUpdateListener接口
    public static interface BufferingUpdateCallback {
        /**
         * percent comes from callback case 13, which also updates the playing flag.
         */
        void onBufferingUpdate(CyberPlayerCore player, int percent);
    }

    // 定义OnCompletionListener接口
    public static interface CompletionCallback {
        /**
         * Called on playback completion and, when no error listener handled it, after an error.
         */
        void onCompletion(CyberPlayerCore player);
    }

    // 定义OnPlayingListener接口
    public static interface OnPlayingListener {
        /**
         * Called for native callback case 10.
         */
        void onPlaying(CyberPlayerCore player);
    }

    // 定义OnSeekCompleteListener接口
    public static interface SeekCompleteCallback {
        /**
         * Called for native callback case 9; the value reported with it is not passed on.
         */
        void onSeekComplete(CyberPlayerCore player);
    }

    // 定义OnVideoSizeChanged接口
    public static interface VideoSizeChangedCallback {
        /**
         * width and height are the frame size unpacked in callback case 12.
         */
        void onVideoSizeChanged(CyberPlayerCore player, int width, int height);
    }

    public static interface StatusChangedCallback {
        void onStatusChanged(CyberPlayerCore player, int status);
    }

    public static interface NetworkSpeedCallback {
        void onNetworkSpeedUpdate(CyberPlayerCore player, int speed);
    }

    public static interface CompletionWithParamCallback {
        void onCompletionWithParam(CyberPlayerCore player, int param);
    }

    // 定义OnErrorListener接口
    public static interface ErrorCallback {
        /**
         * Return true to mark the error handled; false, or no error listener, leads to
         * onCompletion.
         */
        boolean onError(CyberPlayerCore player, int what, int extra);
    }
}
