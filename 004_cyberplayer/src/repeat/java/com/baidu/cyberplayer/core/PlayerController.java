/*
 * Wraps two playback engines behind one API: the platform MediaPlayer for hardware decoding and
 * the native core player for software decoding, with decodeMode choosing the engine on each call.
 * Preparing takes two steps on a background HandlerThread. Message 0 may probe metadata, and
 * message 1 sets the data source, which may be rewritten into a transcoding request sized to the
 * device, then prepares the chosen engine. A volatile PlayerState, written by caller threads, the
 * handler thread and engine callbacks, decides which public calls reach an engine. Callbacks from
 * both engines are passed on to this controller's own listener interfaces, with the controller as
 * the source. Calls are expected in this order: setDecodeMode while idle, setDisplayView,
 * setDataSource, prepareAsync, then start.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.baidu.cyberplayer.utils.AuthManager;
import com.baidu.cyberplayer.utils.DebugLog;
import com.baidu.cyberplayer.utils.DeviceUtils;
import com.baidu.cyberplayer.utils.StatsReporter;
import com.baidu.cyberplayer.utils.VersionManager;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Player controller that drives either the system MediaPlayer or the core player.
 */
class PlayerController implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
        CyberPlayerCore.OnBufferingUpdateListener, CyberPlayerCore.OnCompletionListener,
        CyberPlayerCore.OnErrorListener, CyberPlayerCore.OnInfoListener, CyberPlayerCore.OnSeekCompleteListener,
        CyberPlayerCore.OnBufferingListener, CyberPlayerCore.OnPreparedListener, CyberPlayerCore.OnPlayingListener,
        CyberPlayerCore.OnVideoSizeChangedListener {

    private String logTag = "CyberPlayer";

    private CyberPlayerCore playerCore = null;
    private MediaPlayer mediaPlayer = null;
    private Context context = null;

    private EventHandler eventHandler;

    private HandlerThread handlerThread;

    /**
     * PLAYER_PLAYING is entered when an engine reports prepared, not when start() is called, so it
     * means "prepared and usable". Error, completion, reset and release return the state to
     * PLAYER_IDLE.
     */
    private static enum PlayerState {
        PLAYER_IDLE, PLAYER_SNIFFERMETADATA, PLAYER_PREPARING, PLAYER_PLAYING
    };

    /**
     * Volatile because the handler thread, engine callback threads and the caller all read and
     * write it without locking.
     */
    private volatile PlayerState state = PlayerState.PLAYER_IDLE;

    private final int DECODE_HW = 0;
    private final int DECODE_SW = 1;
    /**
     * Software decoding through the core player is the default. It can be changed only while idle.
     */
    private int decodeMode = DECODE_SW;

    private String dataSource = null;

    /**
     * When false, metadata is never probed and the data source is never rewritten.
     */
    private boolean autoTranscode = false;

    private int videoLevel = 1073;

    /**
     * Static, so the keys are shared by every controller. Message 1 puts appKey into the transcode
     * request and uses secretKey to sign it.
     */
    private static String appKey = "";
    private static String secretKey = "";

    private int screenWidth = 0;

    private int screenHeight = 0;

    private DeviceUtils.CpuInfo cpuInfo = null;

    /**
     * Computed once in the constructor. pickTranscodeFormat compares it against the bands (0,0.2],
     * (0.2,0.4], (0.4,0.7] and (0.7,1.0]. A value outside (0,1] never leads to transcoding.
     */
    private double deviceAbility = 0;

    /**
     * Written by message 0 and read by message 1. Both run on the handler thread, in that order.
     */
    private MetaData metadata = null;

    // The holder this controller is a callback of, in hardware mode
    private SurfaceHolder surfaceHolder = null;

    public static void setLogLevel(int level) {
        DebugLog.setLevel(level);
        CyberPlayerCore.setLogLevel(level);
    }

    public static void setAuthKeys(String ak, String sk) {
        appKey = ak;
        secretKey = sk;

        StatsReporter.setAppKey(appKey);
        AuthManager.setKeys(appKey, secretKey);
    }

    public static void setCachePath(String path) {
        CyberPlayerCore.setFallbackLibraryPath(path);
    }

    public static void setNativeLibDir(String libDir) {
        CyberPlayerCore.setLibraryPath(libDir);
    }

    public static void setNativeOptions(String lite, String full) {
        CyberPlayerCore.setLibraryFiles(lite, full);
    }

    /**
     * Default is scale-to-fit with cropping. The value is kept here and applied to the engine
     * again at every prepare step.
     */
    private int scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    /**
     * Any mode other than the two accepted ones falls back to cropping. While idle or sniffing the
     * value is only stored, and message 1 applies it before preparing. In hardware mode it reaches
     * the system player only on API 16 and later.
     */
    public void setVideoScalingMode(int mode) {
        if (mode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
                || mode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            scalingMode = mode;
        } else {
            scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
        }

        if (state == PlayerState.PLAYER_IDLE || state == PlayerState.PLAYER_SNIFFERMETADATA) {
            return;
        }

        if (this.decodeMode == DECODE_HW) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mediaPlayer.setVideoScalingMode(scalingMode);
            }
        } else {
            playerCore.setRenderMode(scalingMode);
        }
    }

    public void setAutoTranscode(boolean flag) {
        autoTranscode = flag;
    }

    public void setVideoLevel(int level) {
        videoLevel = level;
    }

    /**
     * Runs on the looper of handlerThread, so probing metadata and handing the source to an engine
     * never block the thread that called prepareAsync().
     */
    class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs on the handler thread, never the caller's. Metadata is probed only when
                // auto transcoding is on, so with it off the prepare step always logs "get
                // metadata fail". Message 1 is queued from here unless stop() or reset() during
                // the sniff set the state back to idle; they also drop a message 1 already queued.
                case 0: // sniffer metadata
                    state = PlayerState.PLAYER_SNIFFERMETADATA;
                    metadata = null;
                    if (autoTranscode && null != playerCore) {
                        metadata = playerCore.nativeGetMetaData(dataSource);
                    }
                    if (state == PlayerState.PLAYER_SNIFFERMETADATA) {
                        sendEmptyMessage(1);
                    }
                    break;

                case 1: // prepareAsync
                    state = PlayerState.PLAYER_PREPARING;
                    DebugLog.log(logTag, "current decode mode = "
                            + (decodeMode == DECODE_HW ? "hw decode" : "sw decode"));
                    DebugLog.log(logTag, "get metadata " + (metadata == null ? "fail" : "success"));
                    if (decodeMode == DECODE_HW) {
                        // If setDataSource throws, the error listener hears of it and the system
                        // player is not prepared.
                        if (null != mediaPlayer) {
                            try {
                                mediaPlayer.setDataSource(dataSource);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                                return;
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                                return;
                            }
                        }
                    } else {
                        if (null != playerCore) {
                            DebugLog.log(logTag, "auto video cloud transcoding mode = " + autoTranscode);
                            if (autoTranscode && null != metadata) {
                                // Only http and https sources are transcoded. Local paths and
                                // other schemes play as given even when auto transcoding is on.
                                if (dataSource.startsWith("http://") || dataSource.startsWith("https://")) {
                                    // A null format means the video already fits the device's
                                    // band, so the source is left unchanged.
                                    String format = pickTranscodeFormat(metadata.getWidth(), metadata.getHeight());
                                    if (null != format) {
                                        // The digest of the original source is both the media id
                                        // in the request and the start of the signed text.
                                        String srcId = DeviceUtils.digest(dataSource);
                                        String sign = buildTranscodeSign(srcId + "_" + format + "_" + dataSource,
                                                secretKey);
                                        // The original source is appended URL-encoded as the src
                                        // parameter, so a query string it has stays inside it.
                                        dataSource = "http://cybertran.baidu.com/video?ak=" + appKey + "&sign=" + sign
                                                + "&src_media_id=" + srcId + "&output_format=" + format + "&src="
                                                + URLEncoder.encode(dataSource);
                                    }
                                    DebugLog.log(logTag, "video resolution = " + metadata.getWidth() + "x"
                                            + metadata.getHeight()
                                            + (format == null ? ", noneed transcoding" : ", need transcoding"));
                                }
                            }
                            // dataSource keeps the rewritten value afterwards, so start()
                            // authenticates the transcode request rather than the caller's
                            // address.
                            playerCore.setDataSource(dataSource);
                        }
                    }
                    // The source must be set above before prepareAsync. The scaling mode is
                    // applied just before preparing so that a value stored while idle takes
                    // effect.
                    if (decodeMode == DECODE_HW) {
                        if (null != mediaPlayer) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                mediaPlayer.setVideoScalingMode(scalingMode);
                            }
                            mediaPlayer.prepareAsync();
                        }
                    } else {
                        if (null != playerCore) {
                            playerCore.setRenderMode(scalingMode);
                            playerCore.prepareAsync();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns a format code only when the video is larger than the limit for the device's ability
     * band, and null otherwise. For example, ability 0.3 with a 640x360 video: the height 360 is
     * not above 360, but the width 640 is above 480, so the result is "1073". A 480x360 video in
     * that band returns null.
     */
    private String pickTranscodeFormat(int videoWidth, int videoHeight) {

        if ((deviceAbility > 0.0) && (deviceAbility <= 0.2)) {
            if ((videoHeight > 240) || (videoWidth > 320)) {
                return "1072";
            }
        } else if ((deviceAbility > 0.2) && (deviceAbility <= 0.4)) {
            if ((videoHeight > 360) || (videoWidth > 480)) {
                return "1073";
            }
        } else if ((deviceAbility > 0.4) && (deviceAbility <= 0.7)) {
            if ((videoHeight > 480) || (videoWidth > 640)) {
                return "1074";
            }
        } else if ((deviceAbility > 0.7) && (deviceAbility <= 1.0)) {
            if (videoHeight > 720 || videoWidth > 1280) {
                return "1075";
            }
        }
        return null;
    }

    /**
     * The secret key is appended to the plain text, the whole string is URL-encoded and then
     * digested. Changing the order or the encoding changes every signature.
     */
    private static String buildTranscodeSign(String plainText, String secretKey) {
        plainText = URLEncoder.encode(plainText + secretKey);
        return DeviceUtils.digest(plainText);
    }

    /**
     * Starts the handler thread first so that eventHandler exists before any call. It then
     * measures the device, creates both engines with this controller as the listener for all of
     * their callbacks, and initializes AuthManager. Both engines are built whatever the decode
     * mode.
     */
    public PlayerController(Context context) {

        this.context = context;

        // Background priority keeps the metadata probe and the prepare step from competing with
        // the UI thread.
        handlerThread = new HandlerThread("player event handler thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        eventHandler = new EventHandler(handlerThread.getLooper());

        // compute device ability
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Raw pixel size of the default display, taken as reported. Width and height swap with
        // orientation, and both go into the ability calculation.
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        cpuInfo = DeviceUtils.getCpuInfo();
        deviceAbility = DeviceUtils.computeDeviceAbility(cpuInfo, screenWidth, screenHeight);

        DebugLog.log(logTag, "|cpu type =  " + cpuInfo.type + "|");
        DebugLog.log(logTag, "|cpu count =  " + cpuInfo.count + "|");
        DebugLog.log(logTag, "|cpu max freq =  " + cpuInfo.maxFrequency + "|");
        DebugLog.log(logTag, "|screen resolution =  " + screenWidth + "x" + screenHeight + "|");
        DebugLog.log(logTag, "|device ability =  " + deviceAbility + "|");

        if (null == playerCore) {
            playerCore = new CyberPlayerCore(context);
            this.playerCore.loadLibraries();
            // set core player's callback
            playerCore.setOnBufferingUpdateListener(this);
            playerCore.setOnCompletionListener(this);
            playerCore.setOnErrorListener(this);
            playerCore.setOnInfoListener(this);
            playerCore.setOnPreparedListener(this);
            playerCore.setOnBufferingListener(this);
            playerCore.setOnPlayingListener(this);
            playerCore.setOnVideoSizeChangedListener(this);
            playerCore.setOnSeekCompleteListener(this);

            StatsReporter.setPlayerVersion(playerCore.getVersion());
            VersionManager ver = new VersionManager();
            Log.i(logTag, "CorePlayer version[" + playerCore.getVersion() + "], SDK version[" + ver.getCurrentVersion()
                    + "]");
        }

        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
            // set system player's callback
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        }

        AuthManager manager = AuthManager.getInstance(this.context);
        manager.initialize();
        StatsReporter.setSdkVersion(VersionManager.getInstance().getCurrentVersion());

        // A fresh controller starts idle, so setDecodeMode and setDisplayView are accepted.
        state = PlayerState.PLAYER_IDLE;
    }

    /**
     * Ignored once preparing or prepared. In hardware mode the previous holder stops receiving
     * callbacks and the system player's display is cleared. The new holder gets its surface to the
     * player through surfaceCreated. A null view only clears the display. In software mode the
     * view goes straight to the core player.
     */
    public void setDisplayView(VideoSurfaceView view) {
        if (state == PlayerState.PLAYER_PREPARING || state == PlayerState.PLAYER_PLAYING) {
            return;
        }

        if (decodeMode == DECODE_HW) {
            if (null != mediaPlayer) {
                // the view set before no longer hands its surface to the system player
                if (null != surfaceHolder) {
                    surfaceHolder.removeCallback(this);
                    surfaceHolder = null;
                }
                if (view == null) {
                    mediaPlayer.setDisplay(null);
                    return;
                }
                mediaPlayer.setDisplay(null);
                SurfaceHolder holder = view.getHolder();
                // Push-buffer type is what the system player needs in order to render into the
                // holder's surface.
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                holder.addCallback(this);
                surfaceHolder = holder;
            }
        } else {
            if (null != playerCore) {
                playerCore.setDisplayView(view);
            }
        }
    }

    public String getCoreVersion() {
        if (null != playerCore) {
            return playerCore.getVersion();
        }
        return null;
    }

    /**
     * Returns false, and leaves the mode unchanged, for any state other than idle or for a value
     * other than 0 or 1.
     */
    public boolean setDecodeMode(int mode) {
        if (state == PlayerState.PLAYER_IDLE) {
            if (mode == DECODE_HW || mode == DECODE_SW) {
                decodeMode = mode;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null path is ignored and the previous source is kept. Nothing is checked here. A bad
     * source shows up later through the error listener.
     */
    public void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException {
        if (null == path) {
            return;
        }
        // Just set the dataSource, native execution will be place in prepareAsync()
        this.dataSource = path;
    }

    /**
     * Only queues the sniff message and returns at once. Success arrives through onPrepared and
     * failure through onError. Calling it twice queues two sniff and prepare cycles.
     */
    public void prepareAsync() throws IllegalStateException {
        eventHandler.sendEmptyMessage(0);
    }

    private boolean authenticate() {
        if (dataSource.equals("")) {
            return true;
        }

        if (null == context) {
            return true;
        }

        AuthManager manager = AuthManager.getInstance(context);

        if (dataSource.startsWith("bdhd://") || dataSource.startsWith("p2p://")) {
            return manager.checkAuth("06");
        }
        if (dataSource.startsWith("http://") || dataSource.startsWith("https://")) {
            if (dataSource.endsWith(".m3u8")) {
                return manager.checkAuth("02");
            } else {
                return manager.checkAuth("01");
            }
        }
        if (dataSource.endsWith(".rmvb")) {
            return manager.checkAuth("03");
        }

        return manager.checkAuth("01");
    }

    /**
     * Works while preparing or prepared. Only the software path authenticates. On failure the core
     * player is stopped and the failure is only logged, with no listener called.
     */
    public void start() throws IllegalStateException {
        if (state == PlayerState.PLAYER_PREPARING || state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    mediaPlayer.start();
                }
            } else {
                if (null != playerCore) {
                    if (false == this.authenticate()) {
                        this.playerCore.stop();
                        Log.e(logTag, "Authentication fails!");
                    } else
                        playerCore.start();
                }
            }
        }
        return;
    }

    /**
     * While preparing or prepared, the chosen engine is stopped. Only the hardware path calls the
     * completion listener itself. While sniffing, no engine has a source yet, so clearing the
     * queue is enough.
     */
    public void stop() throws IllegalStateException {
        if (state == PlayerState.PLAYER_PREPARING || state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    mediaPlayer.stop();
                    if (null != completionListener) {
                        completionListener.onCompletion(this);
                    }
                }
            } else {
                if (null != playerCore) {
                    playerCore.stop();
                }
            }
        } else if (state == PlayerState.PLAYER_SNIFFERMETADATA) {
            // A prepare (message 1) the sniff has queued is dropped too, and a sniff still running
            // sees the idle state and queues none.
            eventHandler.removeMessages(0);
            eventHandler.removeMessages(1);
            state = PlayerState.PLAYER_IDLE;
        }
    }

    /**
     * Only after an engine has reported prepared. Earlier calls are ignored.
     */
    public void pause() throws IllegalStateException {
        if (state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    mediaPlayer.pause();
                }
            } else {
                if (null != playerCore) {
                    playerCore.pause();
                }
            }
        }
    }

    /**
     * Returns 0 until an engine has reported prepared, and the same holds for the height.
     */
    public int getVideoWidth() {
        if (state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    return mediaPlayer.getVideoWidth();
                }
            } else {
                if (null != playerCore) {
                    return playerCore.getVideoWidth();
                }
            }
        }
        return 0;
    }

    public int getVideoHeight() {
        if (state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    return mediaPlayer.getVideoHeight();
                }
            } else {
                if (null != playerCore) {
                    return playerCore.getVideoHeight();
                }
            }
        }
        return 0;
    }

    /**
     * False before prepared, even if start() has been called.
     */
    public boolean isPlaying() {
        if (state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    return mediaPlayer.isPlaying();
                }
            } else {
                if (null != playerCore) {
                    return playerCore.isPlaying();
                }
            }
        }
        return false;
    }

    /**
     * Position is in seconds. The system player takes whole milliseconds, truncated: 12.3456 s
     * becomes 12345 ms. The core player takes seconds as given.
     */
    public void seekTo(double position) throws IllegalStateException {
        if (state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    mediaPlayer.seekTo((int) ((position) * 1000));
                }
            } else {
                if (null != playerCore) {
                    playerCore.seekTo(position);
                }
            }
        }
    }

    /**
     * The system player reports milliseconds, converted to seconds: 12345 becomes 12.345. The core
     * player already reports seconds.
     */
    public double getCurrentPosition() {
        if (state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    return mediaPlayer.getCurrentPosition() * 1.0 / 1000;
                }
            } else {
                if (null != playerCore) {
                    return playerCore.getCurrentPosition();
                }
            }
        }
        return 0;
    }

    /**
     * Same unit rule as getCurrentPosition, and 0 until prepared.
     */
    public double getDuration() {
        if (state == PlayerState.PLAYER_PLAYING) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    return mediaPlayer.getDuration() * 1.0 / 1000;
                }
            } else {
                if (null != playerCore) {
                    return playerCore.getDuration();
                }
            }
        }
        return 0;
    }

    /**
     * Only track 0, once prepared, returns a duration, which is the whole media duration. Any
     * other index, or track 0 before prepared, returns 0.
     */
    public double getTrackDuration(int trackIndex) {
        if ((state == PlayerState.PLAYER_PLAYING) && (trackIndex == 0)) {
            if (decodeMode == DECODE_HW) {
                if (null != mediaPlayer) {
                    return mediaPlayer.getDuration() * 1.0 / 1000;
                }
            } else {
                if (null != playerCore) {
                    return playerCore.getDuration();
                }
            }
        } else if ((null != playerCore) && (decodeMode != DECODE_HW)) {
            playerCore.getInfo(trackIndex);
        }
        return 0;
    }

    /**
     * After this the controller cannot be reused: both players and the handler are nulled, and
     * reset() or prepareAsync() would then fail on the null handler. A sniff or prepare step under
     * way on the handler thread ends before the players are released.
     */
    public void release() {
        // Pending sniff and prepare messages are dropped before the handler reference is cleared,
        // so none of them runs against released players.
        if (null != eventHandler) {
            eventHandler.removeMessages(0); // sniffer metadata event
            eventHandler.removeMessages(1); // prepareAsync event
            eventHandler = null;
        }
        if (null != handlerThread) {
            // quit() lets the message in progress finish, and join() waits for it.
            handlerThread.quit();
            // not when a listener called from that step releases the controller
            if (Thread.currentThread() != handlerThread) {
                try {
                    handlerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handlerThread = null;
        }
        if (null != surfaceHolder) {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != playerCore) {
            playerCore.release();
            playerCore = null;
        }

        // Set last so that any later call takes the idle branches.
        state = PlayerState.PLAYER_IDLE;
    }

    /**
     * Both players are reset whatever the decode mode. A prepare message (1) the sniff has queued
     * is removed too.
     */
    public void reset() {
        // A sniff already running is not interrupted, but it sees the idle state set below and
        // queues no prepare step.
        if (state == PlayerState.PLAYER_SNIFFERMETADATA) {
            eventHandler.removeMessages(0);
            eventHandler.removeMessages(1);
        }

        if (null != mediaPlayer) {
            mediaPlayer.reset();
        }

        if (null != playerCore) {
            playerCore.reset();
        }

        // Idle again, so setDecodeMode, setDisplayView and a new prepareAsync are accepted.
        state = PlayerState.PLAYER_IDLE;
    }

    public static interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a filename.
         */
        void onBufferingUpdate(PlayerController mp, int percent);
    }

    /**
     * Each listener is a single slot. Its setter replaces the previous one, and null turns the
     * event off.
     */
    private OnBufferingUpdateListener bufferingListener;

    public static interface OnCompletionListener {
        /**
         * Called when the end of a filename has been reached.
         */
        void onCompletion(PlayerController mp);
    }

    private OnCompletionListener completionListener;

    public static interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         */
        void onPrepared(PlayerController mp);
    }

    private OnPreparedListener preparedListener;

    public static interface OnVideoSizeListener {
        void onVideoSizeChanged(PlayerController mp, int width, int height);
    }

    private OnVideoSizeListener videoSizeListener;

    public static interface OnErrorListener {
        /**
         * Called to indicate an error.
         */
        boolean onError(PlayerController mp, int what, int extra);
    }

    private OnErrorListener errorListener;

    public static interface OnInfoListener {
        /**
         * Called to indicate an info.
         */
        boolean onInfo(PlayerController mp, int what, int extra);
    }

    private OnInfoListener infoListener;

    public static interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         */
        void onSeekComplete(PlayerController mp);
    }

    private OnSeekCompleteListener seekListener;

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }


    /**
     * Fed only by the core player's seek-complete event, which carries a percentage, and not by
     * the system player.
     */
    public static interface OnProgressListener {
        void onProgressUpdate(PlayerController mp, int percent);
    }

    private OnProgressListener progressListener;

    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }


    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    /**
     * The core player's playing event is forwarded as seek completion, so listeners get
     * onSeekComplete when playback resumes.
     */
    @Override
    public void onPlaying(CyberPlayerCore mp) {
        if (null != seekListener) {
            seekListener.onSeekComplete(this);
        }
    }

    /**
     * Core buffering updates go to the same listener as the system player's, so callers see one
     * stream whichever engine is used.
     */
    @Override
    public void onBufferingUpdate2(CyberPlayerCore mp, int percent) {
        if (null != bufferingListener) {
            bufferingListener.onBufferingUpdate(this, percent);
        }

    }

    /**
     * The core player's buffering-state events are dropped.
     */
    @Override
    public void onBuffering(CyberPlayerCore mp, int percent) {
    }

    /**
     * The state goes idle before the listener runs, so the engine-control calls do nothing until
     * the next prepare. Returns the listener's answer, or false with no listener.
     */
    @Override
    public boolean onError2(CyberPlayerCore mp, int what, int extra) {
        state = PlayerState.PLAYER_IDLE;
        if (null != errorListener) {
            return errorListener.onError(this, what, extra);
        }
        return false;
    }

    @Override
    public boolean onInfo2(CyberPlayerCore mp, int what, int extra) {
        if (null != infoListener) {
            return infoListener.onInfo(this, what, extra);
        }
        return false;
    }

    /**
     * Prepared is recorded before the listener runs, so start(), seekTo() and the getters work
     * from inside onPrepared.
     */
    @Override
    public void onPrepared2(CyberPlayerCore mp) {
        state = PlayerState.PLAYER_PLAYING;
        if (null != preparedListener) {
            preparedListener.onPrepared(this);
        }
    }

    /**
     * Playback ended. The controller goes idle, so a new prepareAsync is needed before playing
     * again.
     */
    @Override
    public void onCompletion2(CyberPlayerCore mp) {
        state = PlayerState.PLAYER_IDLE;
        if (null != completionListener) {
            completionListener.onCompletion(this);
        }
    }

    @Override
    public void onVideoSizeChanged2(CyberPlayerCore mp, int width, int height) {
        if (null != videoSizeListener) {
            videoSizeListener.onVideoSizeChanged(this, width, height);
        }
    }

    /**
     * The core player's seek completion carries a percentage and goes to the progress listener.
     * Seek listeners hear from onPlaying instead.
     */
    @Override
    public void onSeekComplete2(CyberPlayerCore mp, int percent) {
        if (null != progressListener) {
            progressListener.onProgressUpdate(this, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (null != videoSizeListener) {
            videoSizeListener.onVideoSizeChanged(this, width, height);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (null != infoListener) {
            return infoListener.onInfo(this, what, extra);
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (null != seekListener) {
            seekListener.onSeekComplete(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (null != bufferingListener) {
            bufferingListener.onBufferingUpdate(this, percent);
        }
    }

    /**
     * Also called directly from message 1, on the handler thread, with MEDIA_ERROR_UNKNOWN and 0
     * when setDataSource throws. The state is set to idle first, as for the core player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = PlayerState.PLAYER_IDLE;
        if (null != errorListener) {
            return errorListener.onError(this, what, extra);
        }
        return false;
    }

    /**
     * Hardware counterpart of onPrepared2, with the same ordering of state before listener.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        state = PlayerState.PLAYER_PLAYING;
        if (null != preparedListener) {
            preparedListener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = PlayerState.PLAYER_IDLE;
        if (null != completionListener) {
            completionListener.onCompletion(this);
        }
    }

    /**
     * Registered by setDisplayView in hardware mode. The system player gets the holder only once
     * its surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    /**
     * Size changes need no action. The system player renders into the surface already attached.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
