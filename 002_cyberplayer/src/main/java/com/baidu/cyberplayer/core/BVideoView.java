/*
 * Hosts video playback in a RelativeLayout whose children are a surface container, a loading
 * spinner with buffering text, a subtitle layer, a key-error label and a scrolling watermark, and
 * drives a PlayerEngine that draws on a CyberPlayerSurface. Public calls such as start, pause,
 * resume, seekTo and stopPlayback change state directly or post numbered messages to eventHandler.
 * Engine events come back through the PlayerEventListener callbacks, which update fields and post
 * messages so view work runs on the handler's thread. The surface lifecycle decides when a
 * hardware-decoded start actually begins. Static members share one CyberPlayerCore and one
 * metadata object across every instance; getMediaInfo fills them, and until it has, the static
 * getters return null or 0.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.cyberplayer.core.PlayerEngine.CacheStatus;
import com.baidu.cyberplayer.core.PlayerEngine.PlayerStatus;
import com.baidu.cyberplayer.subtitle.SubtitleManager;
import com.baidu.cyberplayer.subtitle.SubtitleView;
import com.baidu.cyberplayer.subtitle.utils.SubtitleErrorCallback;
import com.baidu.cyberplayer.utils.HttpUtil;
import com.baidu.cyberplayer.utils.CodecUtil;
import com.baidu.cyberplayer.utils.RestStatReporter;
import com.baidu.cyberplayer.utils.StatInfoManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Takes three roles at once: SurfaceHolder.Callback for the surface lifecycle,
 * BMediaController.VideoViewControl so a controller can drive it, and
 * PlayerEngine.PlayerEventListener for engine events.
 */
public class BVideoView extends RelativeLayout implements SurfaceHolder.Callback, View.OnClickListener, BMediaController.VideoViewControl,
    PlayerEngine.PlayerEventListener {
    /**
     * Sent to StatInfoManager on every start().
     */
    public static final String SDK_VERSION = "1.17.1";

    /**
     * Subtitle settings kept across engines. The initial values (visible, -1, 1, -1, -1) act as
     * "unchanged" markers: onPrePared hands a value to a new engine only when it differs from its
     * marker.
     */
    private volatile boolean subtitleVisible = true;
    private volatile int subtitleColor = -1;
    private volatile double subtitleFontScale = 1;
    private volatile int subtitleAlignMethod = -1;
    private volatile int subtitleSyncMs = -1;

    /**
     * Static and shared by all instances. getMediaInfo sets it to true, and destroyThumbnail does
     * not clear it, so the metadata getters keep answering after the core is released.
     */
    private static boolean mediaInfoReady = false;
    private static CyberPlayerCore sharedPlayerCore = null;
    private static CBMetaData sharedMediaMetaData = null;

    public static final int RAW_YUV420 = 0;
    public static final int RAW_RGB565 = 1;
    public static final int RAW_ARGB8888 = 2;
    public static final int BMP_OBJECT = 3;

    /**
     * 硬解码
     */
    public static final int DECODE_HW = 0;

    /**
     * 软解码
     */
    public static final int DECODE_SW = 1;

    /**
     * The MHW modes are handled like DECODE_SW when START_PLAY decides whether to start without
     * waiting for surfaceCreated. Only DECODE_SW triggers surface re-creation on SDK 16 and above.
     */
    public static final int DECODE_MHW = 2;

    public static final int DECODE_MHW_AUTO = 3;

    // setOnErrorListener
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;
    public static final int MEDIA_ERROR_NO_INPUTFILE = 301;       /* Bcloud 未输入媒体文件路径 */
    public static final int MEDIA_ERROR_INVALID_INPUTFILE = 302;  /* Bcloud 解析媒体文件格式错误 */
    public static final int MEDIA_ERROR_NO_SUPPORTED_CODEC = 303; /* Bcloud 没有可用的解码器*/
    public static final int MEDIA_ERROR_DISPLAY = 304;    /* Bcloud 绘制接口异常 */
    /**
     * Besides arriving through onError, 305 is also what getMediaInfo returns when the native
     * libraries failed to load.
     */
    public static final int MEDIA_ERROR_EIO = 305;      /* Bcloud 读媒体文件IO错误 */
    
    public static final int MEDIA_ERROR_UAS_ERRORPARAM = 513; /* user authentication service 错误的参数*/
    public static final int MEDIA_ERROR_UAS_USER_NOT_EXIT = 543; /* user authentication service 用户不存在 */
    public static final int MEDIA_ERROR_UAS_ERR_USER_SIGN = 546; /* user authentication service 用户签名错误 */

    public static final int MEDIA_ERROR_MC_EXCEPTION = -2000;
    public static final int MEDIA_ERROR_MC_LOW_SYSTEM_VERSION = -2001; /* 系统版本过低，不支持 */
    public static final int MEDIA_ERROR_MC_NOT_SUPPORT = -2002; /* 不支持 */

    // setOnInfoListener
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    /**
     * onInfo pairs 701 with 702 to record buffering intervals for the end-of-play report.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    public static final int MEDIA_INFO_PLAYING_QUALITY = 850;
    public static final int MEDIA_INFO_PLAYING_AVDIFFERENCE = 851;
    
    /**
     * selectResolutionType uses these as an index into the metadata's supported-bitrate array. A
     * value outside that array is reset to -1 by updateBitrateIndex.
     */
    public static final int RESOLUTION_TYPE_AUTO = -1;      // 自适应
    public static final int RESOLUTION_TYPE_LD = 0;
    public static final int RESOLUTION_TYPE_SD = 1;
    public static final int RESOLUTION_TYPE_HD = 2;
    
    /** 视频事件监听接口  */
    public interface OnPreparedListener {
        void onPrepared();
    }

    /**
     * Each setter keeps a single listener and replaces the previous one; passing null stops the
     * callback. This one runs from onPrePared after any pending seek and the subtitle settings
     * have been handed to the engine.
     */
    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    private OnPreparedListener mOnPreparedListener = null;

    public interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * Called from onCompletion only when playback really ended, not when a resolution switch
     * restarts the stream.
     */
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    private OnCompletionListener mOnCompletionListener = null;

    public interface OnErrorListener {
        boolean onError(int errCode, int extra);
    }

    /**
     * BVideoView.onError returns whatever this listener returns. Without a listener it releases
     * the subtitle manager and returns false.
     */
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    private OnErrorListener mOnErrorListener = null;

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    /**
     * Runs from onSeekCompleted after the next UPDATE_UI tick has been scheduled.
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    private OnSeekCompleteListener mOnSeekCompleteListener = null;

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    /**
     * Called after the buffering statistics are recorded; its boolean result is ignored.
     */
    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    private OnInfoListener mOnInfoListener = null;

    public interface OnPositionUpdateListener {
        boolean onPositionUpdate(long nowPosition);
    }

    /**
     * Called on every UPDATE_UI tick, every progressUpdateIntervalMs (200 ms), with the position
     * in milliseconds; the result is ignored.
     */
    public void setOnPositionUpdateListener(OnPositionUpdateListener l) {
        mOnPositionUpdateListener = l;
    }

    private OnPositionUpdateListener mOnPositionUpdateListener = null;

    public interface OnTotalCacheUpdateListener {
        public void onTotalCacheUpdate(long totalCacheMs);
    }

    /**
     * Receives a length derived in onCachingUpdate as percent of durationMs, for example 40% of
     * 90000 ms gives 36000. It is skipped while durationMs is still 0.
     */
    public void setOnTotalCacheUpdateListener(OnTotalCacheUpdateListener l) {
        mOnTotalCacheUpdateListener = l;
    }

    private OnTotalCacheUpdateListener mOnTotalCacheUpdateListener = null;

    public interface OnPlayingBufferCacheListener {
        public void onPlayingBufferCache(int percent);

    }

    /**
     * Receives the raw percent right after the "Caching: n%" text message is queued.
     */
    public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener l) {
        mOnPlayingBufferCacheListener = l;
    }

    private OnPlayingBufferCacheListener mOnPlayingBufferCacheListener = null;

    public interface OnNetworkSpeedListener {
        public void onNetworkSpeedUpdate(int speed);
    }

    /**
     * Called directly from onNetworkSpeedUpdate, on whatever thread the engine uses, not through
     * eventHandler.
     */
    public void setOnNetworkSpeedListener(OnNetworkSpeedListener l) {
        mOnNetworkSpeedListener = l;
    }

    private OnNetworkSpeedListener mOnNetworkSpeedListener = null;

    public interface OnCompletionWithParamListener {
        public void OnCompletionWithParam(int param);
    }

    /**
     * Gets the engine's completion parameter before the end-of-play report is sent. A
     * resolution-switch restart skips it.
     */
    public void setOnCompletionWithParamListener(OnCompletionWithParamListener l) {
        mOnCompletionWithParamListener = l;
    }

    private OnCompletionWithParamListener mOnCompletionWithParamListener = null;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the view. Message codes: 2 start, 3 status change, 4 self-repeating UI tick, 5–7 caching, 8
     * completion, 9–10 surface create and remove, 11–13 access-key label, 14–17 watermark show,
     * pause, resume and stop, and 109 progress.
     */
    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // START_PLAY

                    // START_PLAY acts only from idle, so repeated start() calls do nothing once the
                    // player has started; one still waiting for its surface is released and
                    // replaced.
                    if (playerStatus == PlayerEngine.PlayerStatus.PLAYER_IDLE) {
                        if (null != player) {
                            player.release();
                        }
                        // The engine captures the keys, path, decode mode and resolution index at
                        // this moment. Changing those fields later affects only the next
                        // START_PLAY; of these settings, only fast start is also pushed to a live
                        // engine.
                        player = new PlayerEngine(appContext, accessKey, secretKey, videoPath, eventHandler);
                        player.setPlayerEventListener(BVideoView.this);
                        player.setFastStartEnabled(fastStartEnabled);
                        player.setDecodeMode(decodeMode);
                        player.setResolutionType(resolutionIndex);

                        // The spinner appears only for network or streaming paths with cache info
                        // enabled. Case 3 hides it again on PREPARED.
                        if ((PlayerEngine.isNetworkPath(videoPath) || PlayerEngine.isStreamingPath(videoPath))
                            && cacheInfoEnabled) {
                            setLoadingVisible(true);
                        }

                        // 当surface == null时请求创建surface
                        boolean surfaceLive = mediaSurface != null && !surfaceReleased;
                        if (mediaSurface == null) {
                            // The container is emptied first so it holds only this surface. The
                            // view registers as the holder callback to receive surfaceCreated,
                            // surfaceChanged and surfaceDestroyed.
                            mediaSurface = new CyberPlayerSurface(appContext);
                            SurfaceHolder surfaceHolder = mediaSurface.getHolder();
                            surfaceHolder.addCallback(BVideoView.this);

                            surfaceContainer.removeAllViews();
                            surfaceContainer.addView(mediaSurface, new RelativeLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

                            // The media-overlay Z order places this surface above other surfaces
                            // in the window; surfaceCreated sets it again.
                            mediaSurface.setZOrderMediaOverlay(true);

                            Log.d("CyberPlayerVideoView", "mMediaSurface setZOrderMediaOverlay");
                        }

                        // Software and MHW modes start at once on the surface. Hardware decode
                        // waits for surfaceCreated, which starts the player once the surface
                        // exists; a kept surface that is still live gets none, so it starts here.
                        if (decodeMode == DECODE_SW || decodeMode == DECODE_MHW || decodeMode == DECODE_MHW_AUTO
                            || surfaceLive) {
                            player.setVideoScalingMode(scalingMode);
                            player.startPlay(videoPath, mediaSurface);
                        }

                        // Rewinds an existing subtitle manager to 0 ms for the new playback.
                        seekSubtitleTo(0);
                    }

                    break;
                // Posted by onPlayStatusChanged. playerStatus was already written there, so this
                // case reads the field, not msg.obj.
                case 3://setPlayStateChangedListener
                    if (eventHandler == null)
                        return;
                    // On IDLE it hides the indicators and drops the surface unless the last frame
                    // is kept. It stops the tick loop and releases the engine, and with player
                    // null the getters return 0 and a later start() can build a new engine.
                    if (playerStatus == PlayerEngine.PlayerStatus.PLAYER_IDLE) {
                        setLoadingVisible(false);
                        setBufferingTextVisible(false);
                        if (!retainLastFrame) {
                            surfaceContainer.removeAllViews();
                            mediaSurface = null;
                        }
                        eventHandler.removeMessages(4);
                        if (null != player) {
                            player.release();
                            player = null;
                        }
                    } else if (playerStatus == PlayerEngine.PlayerStatus.PLAYER_PREPARED) {
                        if (PlayerEngine.isNetworkPath(videoPath) || PlayerEngine.isStreamingPath(videoPath))
                            setLoadingVisible(false);

                        // Removing pending ticks before sending one keeps a single chain of
                        // message 4 running.
                        eventHandler.removeMessages(4);
                        eventHandler.sendEmptyMessage(4);
                    }

                    // The controller is told about every status, not only IDLE and PREPARED.
                    if (mediaController != null) {
                        mediaController.UpdateUI(playerStatus);
                    }

                    break;

                // Reposts itself every progressUpdateIntervalMs until removeMessages(4) or a null
                // player ends the chain. It also caches durationMs, which the caching code needs.
                case 4://UPDATE_UI
                    if (eventHandler == null)
                        return;

                    if (null == player)
                        break;

                    durationMs = (int)player.getDuration();
                    long currentPosition = player.getCurrentPositionInMsec();
                    if (mOnPositionUpdateListener != null) {
                        mOnPositionUpdateListener.onPositionUpdate(currentPosition);
                    }
                    // The controller is updated only while it is visible and the user is not
                    // dragging its bar.
                    if (mediaController != null && !mediaController.getIsDragging()
                        && mediaController.getVisibility() == View.VISIBLE) {

                        mediaController.setMax(durationMs);
                        // The post-increment compares the old count, so counts 0 through 30 pass
                        // and the 32nd qualifying tick hides the controller: 32 × 200 ms = 6.4 s
                        // without a touch, since dispatchTouchEvent resets the counter.
                        if (hideTickCounter++ > mHideTimeoutTicks) {
                            mediaController.hide();
                            hideTickCounter = 0;
                        }
                        else if (durationMs > 0) {
                            int position = (int)player.getCurrentPosition();
                            setPlayProgress(position);
                        }
                    }
                    eventHandler.sendEmptyMessageDelayed(4, progressUpdateIntervalMs);
                    break;
                // Spinner and text follow CACHE_START: shown while caching, hidden for any other
                // status, and always hidden when cache info is disabled.
                case 5: // setCacheStatusChangedListener
                    if (cacheInfoEnabled) {
                        CacheStatus cacheStatus = (CacheStatus)msg.obj;
                        boolean isCaching = (CacheStatus.CACHE_START == cacheStatus);
                        setLoadingVisible(isCaching);
                        setBufferingTextVisible(isCaching);
                    } else {
                        setLoadingVisible(false);
                        setBufferingTextVisible(false);
                    }

                    break;

                // Changes only the text, for example "Caching: 45%"; case 5 decides whether it is
                // visible.
                case 6: //　setPlayingBufferCacheListener
                    showCachingText("Caching: " + msg.arg1 + "%");
                    break;

                case 7: //  setCachingUpdateListener
                    // Converts the percent to a bar position, for example 25% of durationMs 120000
                    // gives 30000. It is ignored until a UI tick has set durationMs.
                    if (durationMs > 0) {
                        int bufPosition = (int)(msg.arg1 / 100.0 * durationMs);
                        setCacheProgress(bufPosition);
                    }
                    break;

                case 8: // PLAYBACK_COMPLETE
                    if (null != subtitleManager) {
                        subtitleManager.release();
                    }
                    break;

                // Rebuilds the surface only while the previous one is still live, none is held,
                // the SDK is below 16 or software decoding is used, and the engine is playing. The
                // new surface is handed to the running engine.
                case 9: //CREATE_SURFACE
                    if (!surfaceReleased && mediaSurface == null
                        && (android.os.Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)
                        && isPlaying()) {
                        surfaceContainer.removeAllViews();
                        mediaSurface = new CyberPlayerSurface(appContext);
                        SurfaceHolder surfaceHolder = mediaSurface.getHolder();
                        surfaceHolder.addCallback(BVideoView.this);
                        surfaceContainer.addView(mediaSurface, new RelativeLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

                        player.setSurface(mediaSurface);
                    }
                    break;

                case 10: // REMOVE_SURFACE
                    // Skipped once surfaceDestroyed has run, since the surface is already gone.
                    if (!surfaceReleased) {
                        surfaceContainer.removeAllViews();
                    }
                    break;

                case 11: // NO_ACCESS_KEY_ERROR
                    // Shows the missing-key message in the corner label. Playback itself is not
                    // blocked.
                    if (null != keyErrorText) {
                        keyErrorText.setText("Access Key为空，请调用setAK:设置Access Key!");
                        keyErrorText.setVisibility(View.VISIBLE);
                        postInvalidate();
                    }
                    break;

                case 12: // ILLEGAL_ACCESS_KEY_ERROR
                    if (null != keyErrorText) {
                        keyErrorText.setText("鉴权失败，请先注册成为百度开放云用户!");
                        keyErrorText.setVisibility(View.VISIBLE);
                        postInvalidate();
                    }
                    break;

                // Stores the checked flag in preferences, so later checkAccessKey calls in this or
                // any later instance skip the network request.
                case 13: // CLEAR_KEY_ERROR
                    if (null != statePreferences) {
                        statePreferences.edit().putBoolean(akCheckedKey, true).commit();
                    }

                    if (null != keyErrorText && keyErrorText.getVisibility() == View.VISIBLE) {
                        keyErrorText.setText("");
                        keyErrorText.setVisibility(View.GONE);
                        postInvalidate();
                    }
                    break;

                case 14: // SHOW_WATERMARK
                    // An empty watermark text keeps the watermark hidden.
                    if (null != watermarkView && !TextUtils.isEmpty(watermarkView.getText().toString())) {
                        watermarkView.setVisibility(View.VISIBLE);
                        startWatermarkAnimation();
                        postInvalidate();
                    }
                    break;

                case 15: // HIDE_WATERMARK
                    // Sent by pause(): the animation is frozen rather than cancelled, so message
                    // 16 continues it from the same point.
                    if (null != watermarkView) {
                        pauseWatermarkAnimation();
                        watermarkView.setVisibility(View.GONE);
                        postInvalidate();
                    }
                    break;

                case 16: // RESUME_WATERMARK
                    if (null != watermarkView) {
                        watermarkView.setVisibility(View.VISIBLE);
                        resumeWatermarkAnimation();
                        postInvalidate();
                    }
                    break;

                // Sent by hideWatermark at completion: cancels the animation and clears it from
                // the view.
                case 17: // STOP_WATERMARK
                    if (null != watermarkView) {
                        stopWatermarkAnimation();
                        watermarkView.setVisibility(View.GONE);
                        postInvalidate();
                    }
                    break;
                case 109: // SET_PROGRESS
                    // Sets the controller from arg1; setPlayProgress ignores it while a resolution
                    // switch is pending.
                    setPlayProgress(msg.arg1);
                    break;
            }

        }
    };

    private ResourceFinder resourceFinder;

    /**
     * Each constructor stores the context, opens the state preferences and builds the child views.
     * The variants taking a package name also set the engine's temp and cache directories.
     */
    public BVideoView(Context context) {
        super(context);
        appContext = context;

        initState();
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;

        initState();
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context;

        initState();
    }

    /**
     * BVideoView作为插件嵌入到外壳APK中
     * 
     * @param context
     * @param packageName 插件包名
     */
    public BVideoView(Context context, String packageName) {
        super(context);
        appContext = context;
        this.packageName = packageName;
        initState();
        setStoragePaths();
    }

    public BVideoView(Context context, AttributeSet attrs, String packageName) {
        super(context, attrs);
        appContext = context;
        this.packageName = packageName;
        initState();
        setStoragePaths();
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle, String packageName) {
        super(context, attrs, defStyle);
        appContext = context;
        this.packageName = packageName;
        initState();
        setStoragePaths();
    }
    /**
     * For a package "a.b" this sets "/data/data/a.b/lib" and "/data/data/a.b/files". These are
     * static PlayerEngine settings, so they apply to every engine created afterwards.
     */
    private void setStoragePaths() {
        if (packageName != null) {
            PlayerEngine.setTempDir("/data/data/" + packageName + "/lib");
            PlayerEngine.setCacheDir("/data/data/" + packageName + "/files");
        }
    }

    private String packageName;

    /**
     * Static keys shared by all instances. They must be set before start(): checkAccessKey reads
     * the access key, and START_PLAY passes both keys to the new engine.
     */
    public static void setAKSK(String ak, String sk) {
        accessKey = ak;
        secretKey = sk;
    }

    public static void setAK(String ak) {
        accessKey = ak;
    }

    /**
     * set file path of native so libraries
     *
     * @param nativeLibsDirectory
     *            directory of native so libraries
     */
    public static void setNativeLibsDirectory(String nativeLibsDirectory) {
        CyberPlayer.setNativeLlibsDirectory(nativeLibsDirectory);
    }

    /**
     * set name of CyberPlayer and CyberPlayerCore native so.
     *
     * @param cyberPlayerSoName
     *            full name of CyberPlayer   native so
     * @param cyberPlayerCoreSoName
     *            full name of CyberPlayerCore  native so.
     */
    public static void setNativeLibsFileName(String cyberPlayerSoName, String cyberPlayerCoreSoName) {
        CyberPlayer.setNativeLibsFileName(cyberPlayerSoName, cyberPlayerCoreSoName);
    }

    /**
     * Takes effect at the next START_PLAY. With DECODE_HW, playback begins only once
     * surfaceCreated runs.
     */
    public void setDecodeMode(int decodeMode) {
        this.decodeMode = decodeMode;
    }

    /**
     * True from selectResolutionType stopping the engine until onSeekCompleted. While it is set,
     * positions report seekTargetSec, progress updates are dropped, and completion callbacks call
     * start() instead of reporting an end.
     */
    private boolean useSeekPosition = false;

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    /**
     *
     * @param resType 分辨率类型
     */
    public void selectResolutionType(int resType) {
        // Repeated values and requests made during a pending switch are ignored. When PREPARED, it
        // records the position and stops; the completion callback restarts because useSeekPosition
        // is set, onPrePared seeks back, and onSeekCompleted ends the switch. In any other state
        // only the index changes, and it is used at the next start.
        if (useSeekPosition || resType == resolutionIndex) {
            return;
        }

        resolutionIndex = resType;
        updateBitrateIndex();     // 分辨率转换为码率index

        if (playerStatus == PlayerStatus.PLAYER_PREPARED) {
            seekTargetSec = getCurrentPosition();
            useSeekPosition = true;
            stopPlayback();
        }
    }

    public void setEnableFastStart(boolean isFastStart) {
        // Stored for the next engine and forwarded to the current one as 1 or 0.
        fastStartEnabled = isFastStart;
        if (null != player) {
            player.setEnableFastStart(isFastStart ? 1 : 0);
        }
    }

    /**
     * Static and shared. resolutionIndex is a position in the metadata's supported-bitrate array
     * in its original order; bitrateIndex is the rank of that bitrate in ascending order.
     */
    private static int bitrateIndex = -1;
    private static int resolutionIndex = -1;

    /**
     * Maps resolutionIndex to a rank. Example: array {800, 300, 1500} with index 0 gives bitrate
     * 800, sorted {300, 800, 1500}, and binarySearch returns 1. Without metadata or with an
     * out-of-range index it resets resolutionIndex to -1 and leaves bitrateIndex as it was. With
     * duplicate bitrates, binarySearch may return any of the equal positions.
     */
    private static void updateBitrateIndex() {
        int[] bitrateArray = null;

        if (mediaInfoReady) {
            bitrateArray = sharedMediaMetaData.getSupportedBitrateKb();
        }

        if (bitrateArray != null && resolutionIndex > -1 && resolutionIndex < bitrateArray.length) {
            int bitrate = bitrateArray[resolutionIndex];
            int[] sortedBitrateArray = Arrays.copyOf(bitrateArray, bitrateArray.length);
            Arrays.sort(sortedBitrateArray);
            bitrateIndex = Arrays.binarySearch(sortedBitrateArray, bitrate);
        } else {
            resolutionIndex = -1;
        }
    }

    /**
     * 设置User-Agent
     *
     * @param strUA User-Agent
     */
    public void setUserAgent(String strUA) {
        CyberPlayer.setUserAgent(strUA);
    }

    /**
     * 设置参数
     *
     * @param strKey 参数关键字
     * @param value 参数值
     */
    public void setParametKey(String strKey, String value) {
        CyberPlayer.setParametKey(strKey, value);
    }

    /**
     * 设置数据缓冲区大小
     *
     * @param bufferSize 缓冲区大小
     */
    public void setCacheBufferSize(long bufferSize) {
        CyberPlayer.setNativeBufferSize(bufferSize);
    }

    /**
     * 播放时缓冲区配置
     * @param time 缓冲区时长（单位：秒）
     */
    public void setCacheTime(float time) {
        CyberPlayer.setCacheTime(time);
    }

    /**
     * 自定义HTTP Header
     *
     * @param strHttpHeaderBuffer 紧凑格式的Header字符串
     */
    public void setCustomHttpHeader(String strHttpHeaderBuffer) {
        CyberPlayer.setCustomHttpHeader(strHttpHeaderBuffer);
    }

    /**
     * 获取相同文件的唯一标识
     *
     * @return 返回该文件唯一标识
     */
    public String GetMediaId() {
        // Derived from the path given to setVideoPath, not from the playing engine.
        return CodecUtil.getMediaId(videoPath);
    }

    /**
     * p2p文件缓存路径
     *
     * @param strP2pCachePath 缓存路径
     */
    public void setP2pCachePath(String strP2pCachePath) {
        CyberPlayer.setP2pCachePath(strP2pCachePath);
    }

    /**
     *  是否开启P2P
     * @param bEnableP2p
     */
    public void setEnableP2p(boolean bEnableP2p) {
        CyberPlayer.setEnableP2p(bEnableP2p);
        // The P2P flag is set both in CyberPlayer and in PlayerEngine's static state.
        PlayerEngine.setP2pEnabled(bEnableP2p);
    }

    /**
     * 是否开启杜比音效
     */
    public void setEnableDolby(boolean enable) {
        CyberPlayer.setEnableDolby(enable);
    }

    /**
     * The preferences are opened once from the application context and hold only the
     * access-key-checked flag used by checkAccessKey.
     */
    private void initState() {
        if (statePreferences == null) {
            statePreferences = appContext.getApplicationContext().getSharedPreferences(statePreferencesName,
                Context.MODE_PRIVATE);
        }

        buildLayout();
    }

    /**
     * Builds this → mediaContainer → surfaceContainer, loadingLayout (spinner plus buffering text,
     * vertically centred), subtitleView, keyErrorText and watermarkView. Later children draw above
     * earlier ones, so the subtitles, error label and watermark appear over the video.
     */
    private void buildLayout() {
        RelativeLayout mediaContainer = new RelativeLayout(appContext);
        addView(mediaContainer, new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // create surface container
        surfaceContainer = new RelativeLayout(appContext);
        RelativeLayout.LayoutParams container_lp = new RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        mediaContainer.addView(surfaceContainer, container_lp);

        RelativeLayout loadingLayout = new RelativeLayout(appContext);
        RelativeLayout.LayoutParams layout_lp = new RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_lp.addRule(CENTER_VERTICAL);
        mediaContainer.addView(loadingLayout, layout_lp);

        RelativeLayout.LayoutParams loading_lp = new RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        loading_lp.addRule(CENTER_IN_PARENT);
        loadingBar = new ProgressBar(appContext);

        loadingBar.setMax(100);
        loadingBar.setProgress(10);
        loadingBar.setSecondaryProgress(100);
        loadingBar.setVisibility(View.GONE);
        loadingLayout.addView(loadingBar, loading_lp);

        // create buffering text view
        RelativeLayout.LayoutParams buffering_text_layout = new RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        buffering_text_layout.addRule(CENTER_VERTICAL);
        buffering_text_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bufferingText = new TextView(appContext);
        bufferingText.setTextColor(Color.WHITE);
        bufferingText.setVisibility(View.GONE);
        bufferingText.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingLayout.addView(bufferingText, buffering_text_layout);

        // create subtitles layer
        subtitleView = new SubtitleView(appContext);
        RelativeLayout.LayoutParams layerLayoutParams = new RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        mediaContainer.addView(subtitleView, layerLayoutParams);

        // create access key error text
        keyErrorText = new TextView(appContext);
        keyErrorText.setText("");
        RelativeLayout.LayoutParams keyerrorTextLayout = new RelativeLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        keyerrorTextLayout.addRule(ALIGN_PARENT_RIGHT);
        mediaContainer.addView(keyErrorText, keyerrorTextLayout);
        keyErrorText.setVisibility(View.GONE);

        // watermark textview
        watermarkView = new TextView(appContext);
        watermarkView.setClickable(false);
        watermarkView.setText("");
        watermarkView.setTextColor(Color.WHITE);
        watermarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        watermarkView.setTypeface(null, Typeface.BOLD);
        RelativeLayout.LayoutParams watermarkLayout = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        watermarkLayout.addRule(ALIGN_PARENT_RIGHT);
        mediaContainer.addView(watermarkView, watermarkLayout);
        watermarkView.setVisibility(View.GONE);
    }

    /**
     * Only replaces the text; setBufferingTextVisible controls whether it shows.
     */
    private void showCachingText(String message) {
        bufferingText.setText(message);
    }

    /**
     * Switches only between GONE and VISIBLE; a view set to INVISIBLE elsewhere is left unchanged.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            if (loadingBar.getVisibility() == View.GONE)
                loadingBar.setVisibility(View.VISIBLE);
        } else {
            if (loadingBar.getVisibility() == View.VISIBLE)
                loadingBar.setVisibility(View.GONE);
        }
    }

    private void setBufferingTextVisible(boolean visible) {
        if (visible) {
            if (bufferingText.getVisibility() == View.GONE)
                bufferingText.setVisibility(View.VISIBLE);
        } else {
            if (bufferingText.getVisibility() == View.VISIBLE)
                bufferingText.setVisibility(View.GONE);
        }

    }

    /**
     * set native log level
     *
     * @param logLevel
     *            native log level
     */
    public void setLogLevel(int logLevel) {
        CyberPlayer.setLogLevel(logLevel);
    }

    /**
     * When true, reaching IDLE or calling stopPlayback keeps the surface so the last frame stays
     * on screen. surfaceDestroyed and onError set it back to false.
     */
    public void setRetainLastFrame(boolean retainLastFrame) {
        this.retainLastFrame = retainLastFrame;
        CyberPlayer.setRetainLastFrame(retainLastFrame);
    }

    /**
     * 设置视频URI
     * 
     * @param videoPath
     *            视频路径
     */
    public void setVideoPath(String videoPath) {
        // Read at the next START_PLAY; a running engine keeps its own path.
        this.videoPath = videoPath;
    }

    /**
     * 设置视频URI
     *
     * @param videoPath
     *            视频路径
     * @param decryptToken
     *              HLS解密token
     */
    public void setVideoPath(String videoPath, String decryptToken) {
        this.videoPath = videoPath;
        // The HLS token goes to a static CyberPlayer setting, not to this instance.
        CyberPlayer.setDecryptTokenForHLS(decryptToken);
    }

    /**
     * When false, START_PLAY shows no spinner and case 5 keeps both indicators hidden.
     */
    public void showCacheInfo(boolean cacheInfoEnabled) {
        this.cacheInfoEnabled = cacheInfoEnabled;
    }

    public void setVideoScalingMode(int scalingMode) {
        // Any other mode falls back to cropping; for example 0 becomes 2. A non-idle engine gets
        // the mode at once; otherwise it is applied when playback starts.
        if (scalingMode == VIDEO_SCALING_MODE_SCALE_TO_FIT
                || scalingMode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            this.scalingMode = scalingMode;
        } else {
            this.scalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
        }

        if (playerStatus != PlayerStatus.PLAYER_IDLE) {
            player.setVideoScalingMode(this.scalingMode);
        }
    }

    /**
     * Text set before PREPARED is what SHOW_WATERMARK checks; empty text keeps the watermark
     * hidden.
     */
    public void setWatermarkText(String watermarkText) {
        if (watermarkView != null) {
            watermarkView.setText(watermarkText);
        }
    }

    /**
     * The flag is set synchronously, before the message runs, so the animation-end listener sees
     * the current state.
     */
    private void showWatermark(){
        watermarkShown = true;
        eventHandler.sendEmptyMessage(14);
    }

    /**
     * Clearing the flag stops the listener's chain, and message 17 cancels the running pass.
     */
    private void hideWatermark() {
        watermarkShown = false;
        eventHandler.sendEmptyMessage(17);
    }

    /**
     * Scrolls the label from x 0 to -1 parent widths over 10 s, at a height of nextInt(20)/20 of
     * the parent: 0.0 to 0.95 in steps of 0.05, for example 7 gives 0.35.
     */
    private void startWatermarkAnimation() {
        float yPercent = new Random().nextInt(20) / 20.0f;
        watermarkAnimation = new TranslateAnim(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
            Animation.RELATIVE_TO_PARENT, yPercent, Animation.RELATIVE_TO_PARENT, yPercent);
        watermarkAnimation.setDuration(10000);
        watermarkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Each finished pass builds a new animation on a fresh random row and starts it
                // only while watermarkShown is true, so the chain continues until hideWatermark.
                float yPercent = new Random().nextInt(20) / 20.0f;
                watermarkAnimation = new TranslateAnim(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                    -1.0f, Animation.RELATIVE_TO_PARENT, yPercent, Animation.RELATIVE_TO_PARENT, yPercent);
                watermarkAnimation.setDuration(10000);
                watermarkAnimation.setAnimationListener(this);
                // Clears the finished animation before starting the next.
                watermarkView.clearAnimation();
                if (watermarkShown) {
                    watermarkView.startAnimation(watermarkAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        if (watermarkShown) {
            watermarkView.startAnimation(watermarkAnimation);
        }
    }

    /**
     * Only freezes the current pass; resumeWatermarkAnimation continues it.
     */
    private void pauseWatermarkAnimation() {
        if (null != watermarkAnimation) {
            watermarkAnimation.pause();
        }
    }

    private void resumeWatermarkAnimation() {
        if (null != watermarkAnimation) {
            watermarkAnimation.resume();
        }
    }

    /**
     * Cancelling and clearing both end the chain's current pass and return the label to its layout
     * position.
     */
    private void stopWatermarkAnimation() {
        if (null != watermarkAnimation) {
            watermarkAnimation.cancel();
        }
        if (null != watermarkView) {
            watermarkView.clearAnimation();
        }
    }

    /**
     * A translate animation that can pause: while paused it moves its start time every frame so
     * the elapsed time stays fixed.
     */
    public class TranslateAnim extends TranslateAnimation {

        public TranslateAnim(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType,
            float fromYValue, int toYType, float toYValue) {
            super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
        }

        private long pausedElapsed = 0;
        private boolean paused = false;

        @Override
        public boolean getTransformation(long currentTime, Transformation outTransformation) {
            // while paused, keep shifting the start time so the animation stays at the same point
            if (paused && pausedElapsed == 0) {
                pausedElapsed = currentTime - getStartTime();
            }

            if (paused) {
                setStartTime(currentTime - pausedElapsed);
            }

            return super.getTransformation(currentTime, outTransformation);
        }

        /**
         * Zeroing pausedElapsed makes the next frame capture the elapsed time at the moment of
         * pausing.
         */
        public void pause() {
            pausedElapsed = 0;
            paused = true;
        }

        public void resume() {
            paused = false;
        }
    }

    private SharedPreferences statePreferences = null;
    private final String statePreferencesName = "cyberplayer_state";
    /**
     * Preference key set to true by message 13 after a successful check; once true, checkAccessKey
     * returns at once.
     */
    private final String akCheckedKey = "ak_checke_state";

    /**
     * Start empty; while the access key is empty, checkAccessKey posts the missing-key message.
     */
    private static String accessKey = "";
    private static String secretKey = "";

    private TextView keyErrorText = null;
    /**
     * Per instance and set by handleAkResponse on the network thread; it spares repeated checks
     * within this view.
     */
    private boolean akVerified = false;

    private boolean watermarkShown = false;
    private TextView watermarkView = null;
    private TranslateAnim watermarkAnimation = null;

    /**
     * start play
     */
    public void start() {
        // The key check runs first but does not gate playback; the engine is started even while
        // the check is pending or has failed.
        checkAccessKey();

        // Only acts from IDLE, so a call during playback changes nothing, including the stats
        // below.
        if (playerStatus != PlayerStatus.PLAYER_IDLE)
            return;

        // Starts the clock for the play-interval stat that pause and onCompletionWithParam add up.
        playStartMillis = System.currentTimeMillis();

        eventHandler.sendEmptyMessage(2); // START_PLAY
        StatInfoManager statInfo = StatInfoManager.getInstance(getContext());
        if (null != statInfo) {
            statInfo.setAk(BVideoView.accessKey);
            statInfo.setSdkVersion(SDK_VERSION);
            statInfo.setCurrentVideoUrl(videoPath);
        }
    }

    /**
     * Skips the check when this instance already passed or the preference flag is set. A missing
     * key posts message 11. Otherwise a background thread requests the check, and the finally
     * block passes even a null response on, so a failed request is reported as an illegal key.
     */
    private void checkAccessKey() {
        if (akVerified) {
            return;
        }

        if (null != statePreferences) {
            boolean akChecked = statePreferences.getBoolean(akCheckedKey, false);  // 默认：未鉴权
            if (akChecked) {
                return;
            }
        }

        if (TextUtils.isEmpty(accessKey)) {
            eventHandler.sendEmptyMessage(11); // NO_ACCESS_KEY_ERROR
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request carries the access key, a fixed player tag and the platform as query
                // parameters.
                Uri.Builder builder = Uri.parse("https://drm.media.baidubce.com")
                    .buildUpon()
                    .path("/" + "v1" + "/playerAuth")
                    .appendQueryParameter("ak", accessKey)
                    .appendQueryParameter("player", "android-cyberplayer-1.10.1" + "s")
                    .appendQueryParameter("platform", "Android");

                String strUrl = builder.build().toString();

                String response = null;
                try {
                    response = HttpUtil.httpGet(strUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handleAkResponse(response);
                }
            }
        }).start();
    }

    /**
     * Runs on the network thread and reports only through messages. The key counts as legal only
     * if the response is a JSON object whose "ak" equals the current access key and that has no
     * "code" field. A parse failure, a non-object response or a missing "ak" falls to the finally
     * block as illegal.
     */
    private void handleAkResponse(String response) {
        boolean isLegalKey = false;

        if (null == response || response.equals("")) {
            eventHandler.sendEmptyMessage(12); // ILLEGAL_ACCESS_KEY_ERROR
            return;
        }

        try {
            JSONObject obj = (JSONObject)new JSONTokener(response).nextValue();
            String ak = obj.getString("ak");

            if (null != ak && ak.equals(accessKey) && !obj.has("code")) {
                isLegalKey = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isLegalKey) {
                akVerified = true;
                eventHandler.sendEmptyMessage(13); // CLEAR_KEY_ERROR
            } else {
                eventHandler.sendEmptyMessage(12); // ILLEGAL_ACCESS_KEY_ERROR
            }
        }
    }

    /**
     * pause play
     */
    public void pause() {
        if (playStartMillis != 0) {
            // The cast applies before the division: start 10000 and now 25500 give 15500 / 1000 =
            // 15 whole seconds. Zeroing playStartMillis makes a second pause add nothing.
            int interval = (int)(System.currentTimeMillis() - playStartMillis) / 1000;
            playStartMillis = 0;
            playIntervalSec += interval;
        }

        if(player != null)
            player.pause();

        // Pauses rather than stops the watermark, so resume continues the same pass.
        eventHandler.sendEmptyMessage(15); // HIDE_WATERMARK

        // Stat failures are only logged, so pause itself completes.
        try {
            RestStatReporter reporter = RestStatReporter.getInstance(getContext());
            if (null != reporter) {
                reporter.reportPause(videoPath);
            }
        } catch (Exception e) {
            Log.d("CyberPlayerVideoView", "StatRestClient exception:" + e.getMessage());
        }
    }

    /**
     * resume play
     */
    public void resume() {
        // Restarts the interval clock only if it was stopped, so resume without a pause does not
        // reset the count.
        if (playStartMillis == 0) {
            playStartMillis = System.currentTimeMillis();
        }

        if(player != null) {
            // Recreates and hands over a surface when the reference was dropped on SDK below 16 or
            // with software decoding.
            if (mediaSurface == null
                && (android.os.Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)) {
                surfaceContainer.removeAllViews();
                mediaSurface = new CyberPlayerSurface(appContext);
                SurfaceHolder surfaceHolder = mediaSurface.getHolder();
                surfaceHolder.addCallback(BVideoView.this);
                surfaceContainer.addView(mediaSurface, new RelativeLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

                player.setSurface(mediaSurface);
            }
            player.resume();
        }
        // Sent even without an engine; RESUME only shows the label and resumes an existing
        // animation.
        eventHandler.sendEmptyMessage(16); // RESUME_WATERMARK

    }

    /**
     * stop play
     */
    public void stopPlayback() {
        // lastPositionSec is cleared here and written in surfaceDestroyed.
        lastPositionSec = 0;

        if (!retainLastFrame) {
            // The reference is dropped at once, so the next START_PLAY builds a new surface; the
            // views are removed later by message 10.
            mediaSurface = null;
            if (!surfaceReleased && eventHandler != null) {
                // remove surface
                eventHandler.sendEmptyMessage(10); // REMOVE_SURFACE
            }
        }
        // Stopped after the removal is queued: a hardware stop completes at once, and a start()
        // from the completion callbacks must get its new surface after that removal.
        if(player != null)
            player.stop();
    }

    /**
     * 
     * 
     * @param position seek ,s seek time base
     */
    public void seekTo(double position) {
        // position is in seconds. In IDLE it is only stored for onPrePared; otherwise the UI tick
        // is stopped during the seek, onSeekCompleted restarts it, and a from/to stat is reported.
        if(playerStatus == PlayerStatus.PLAYER_IDLE) {
            seekTargetSec = position;
        }  else {
            int fromPositionS = getCurrentPosition();
            if (player != null) {
                eventHandler.removeMessages(4); // UPDATE_UI
                player.seekTo(position);
            }

            try {
                RestStatReporter reporter = RestStatReporter.getInstance(getContext());
                if (null != reporter) {
                    JSONObject extras = new JSONObject();
                    extras.put("from", fromPositionS);
                    extras.put("to", position);
                    reporter.reportSeek(videoPath, extras);
                }
            } catch (Exception e) {
                Log.d("CyberPlayerVideoView", "StatRestClient exception:" + e.getMessage());
            }
        }

       // Subtitles get milliseconds: 12.5 s becomes 12500.
       seekSubtitleTo((int)(position * 1000));
    }

    /**
     * @return 资源时长 如果没有得到资源信息返回0
     */
    public int getDuration() {
        // Prefers the engine; without one it converts the metadata's microseconds to whole
        // seconds, for example 95,400,000 gives 95. It returns 0 when neither is available.
        int duration = 0;
        if (player != null) {
            duration = (int)player.getDuration();
        } else if (mediaInfoReady) {
            duration = sharedMediaMetaData.getDurationUs() / 1000000;
        }
        return duration;
    }

    /**
     * @return 资源时长 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static int getDurationInMediaInfo() {
        // Returns the metadata value as is, without the division the instance getDuration applies.
        int duration = 0;
        if (mediaInfoReady) {
            duration = sharedMediaMetaData.getDurationUs();
        }
        return duration;
    }

    /**
     * @param playVersion
     * @return 资源播放时长
     */
    public int getDuration(int playVersion) {
        // Passes playVersion to the engine; 0 without one.
        if (player != null)
            return (int) player.getDurationByMode(playVersion);
        return 0;
    }

    /**
     * @return Native播放器版本号
     */
    public String getNativeVersion() {
        String version = null;
        if (player != null) {
            version = player.getNativeVersion();
        }
        return version;
    }

    /**
     * @return 当前播放位置
     */
    public int getCurrentPosition() {
        // During a resolution switch it reports the saved target truncated to seconds, for example
        // 83.7 gives 83; otherwise the engine's position, or 0 without one.
        if (useSeekPosition) {
            return (int) seekTargetSec;
        } else if (player != null) {
            return (int) player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * @return 播放位置 单位 ms
     */
    public long getCurrentPositionInMsec() {
        if (useSeekPosition) {
            // The cast binds before the multiplication, so 83.7 s gives 83 × 1000 = 83000 ms.
            return (int) seekTargetSec * 1000;
        } else if (player != null) {
            return player.getCurrentPositionInMsec();
        }
        return 0;
    }

    /**
     * @return 当前播放的URL地址
     */
    public String getCurrentPlayingUrl() {
        String url = null;
        if (player != null)
            url = player.getCurrentPlayingUrl();
        return url;
    }

    /**
     * Seconds. Set by seekTo in IDLE or by selectResolutionType, used by onPrePared, and cleared
     * by onSeekCompleted.
     */
    private double seekTargetSec = 0.0;
    private static final Object nativeLoadLock = new Object();

    private void setPlayProgress(int position) {
        // While a resolution switch is pending the bar is left as it is.
        if (useSeekPosition) {
            return;
        }

        if (mediaController != null) {
            mediaController.setProgress(position);
        }
    }

    private void setCacheProgress(int bufferingPosition) {
        if (mediaController != null) {
            // Adds 10 to the position: 30000 becomes 30010.
            mediaController.setCache(bufferingPosition + 10);
        }

    }

    private BMediaController mediaController;

    /**
     * Runs before children handle the event, so any touch anywhere in the view resets the
     * auto-hide counter.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideTickCounter = 0;
        return super.dispatchTouchEvent(ev);
    }

    @Override

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * ACTION_DOWN toggles the controller. Returning false means this view does not receive the
     * rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
            if (mediaController.getVisibility() == View.VISIBLE) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        super.onTouchEvent(event);
        return false;

    }

    /**
     * A null mediaSurface here means stopPlayback or onError dropped the reference while the
     * surface still exists; message 9 rebuilds it under the same conditions it checks.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!surfaceReleased && mediaSurface == null
            && (android.os.Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)
            && eventHandler != null) {
            eventHandler.sendEmptyMessage(9); // CREATE_SURFACE
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Marks the surface live, which lets messages 9 and 10 act and makes START_PLAY's
        // surfaceLive true.
        surfaceReleased = false;

        // In hardware mode START_PLAY waits for this callback, so the engine built there is
        // started here.
        if (playerStatus == PlayerStatus.PLAYER_IDLE && decodeMode == DECODE_HW && player != null) {
            player.setVideoScalingMode(scalingMode);
            player.startPlay(videoPath, mediaSurface);
        }

        if (mediaSurface != null) {
            mediaSurface.setZOrderMediaOverlay(true);
        }

        if (!surfaceReleased && mediaSurface == null
            && (android.os.Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)
            && eventHandler != null) {
            eventHandler.sendEmptyMessage(9); // CREATE_SURFACE
        }
    }

    /**
     * Starts true until the first surfaceCreated and becomes true again in surfaceDestroyed.
     */
    private boolean surfaceReleased = true;

    /**
     * Clears last-frame retention both here and in CyberPlayer, and saves the engine position to
     * lastPositionSec.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReleased = true;
        retainLastFrame = false;
        CyberPlayer.setRetainLastFrame(false);
        if (player != null) {
            lastPositionSec = player.getCurrentPosition();
        }

        if (android.os.Build.VERSION.SDK_INT >= 16 && decodeMode == DECODE_SW) {
        }
    }

    /**
     * playerStatus is written on the caller's thread before posting, so calls such as start() see
     * the new status at once, while the view work runs in case 3.
     */
    @Override
    public void onPlayStatusChanged(PlayerStatus status, int videoWidth, int videoHeight) {
        playerStatus = status;
        if (eventHandler != null) {
            Message msg = new Message();
            msg.what = 3; // SET_PLAY_STATE_CHANGE
            msg.obj = status;
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Case 5 turns the status into spinner and text visibility.
     */
    @Override
    public void onCacheStatusChanged(CacheStatus cacheStatus) {
        if (eventHandler != null) {
            Message msg = new Message();
            msg.what = 5; //setCacheStatusChangedListener
            msg.obj = cacheStatus;
            eventHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCachingUpdate(int percent) {
        if (eventHandler != null) {
            Message msg = new Message();
            msg.what = 7; // CACHING_UPDATE
            msg.arg1 = percent;
            eventHandler.sendMessage(msg);

        }
        if (mOnTotalCacheUpdateListener != null) {
            if (durationMs > 0) {
                long lenMs = (long)(percent / 100.0 * durationMs);
                mOnTotalCacheUpdateListener.onTotalCacheUpdate(lenMs);
            }
        }
    }

    /**
     * Posts the text update and also calls the listener directly on the caller's thread.
     */
    @Override
    public void onPlayingBufferCache(int percent) {
        if (eventHandler != null) {
            Message msg = new Message();
            msg.what = 6; // setPlayingBufferCacheListener
            msg.arg1 = percent;
            eventHandler.sendMessage(msg);
        }
        if (mOnPlayingBufferCacheListener != null) {
            mOnPlayingBufferCacheListener.onPlayingBufferCache(percent);
        }
    }

    public void onNetworkSpeedUpdate(int speed) {
        if (mOnNetworkSpeedListener != null) {
            mOnNetworkSpeedListener.onNetworkSpeedUpdate(speed);
        }
    }

    /**
     * Engine size first, then metadata, then 0.
     */
    public int getVideoWidth() {
        if (player != null)
            return player.getVideoWidth();
        else if (mediaInfoReady) {
            return sharedMediaMetaData.getWidth();
        }
        return 0;
    }

    /**
     * @return 视频宽 单位 px 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static int getVideoWidthInMediaInfo() {
        int videoWidth = 0;
        if (mediaInfoReady) {
            videoWidth = sharedMediaMetaData.getWidth();
        }
        return videoWidth;
    }

    public int getVideoHeight() {
        if (player != null)
            return player.getVideoHeight();
        else if (mediaInfoReady) {
            return sharedMediaMetaData.getHeight();
        }
        return 0;
    }

    /**
     * @return 视频高 单位 px 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static int getVideoHeightInMediaInfo() {
        int videoHeight = 0;
        if (mediaInfoReady) {
            videoHeight = sharedMediaMetaData.getHeight();
        }
        return videoHeight;
    }

    /**
     * mediaSurface is null whenever no surface is held. START_PLAY, CREATE_SURFACE and resume set
     * it; stopPlayback, IDLE without retention, and onError clear it.
     */
    private TextView bufferingText = null;
    private TextView debugText = null;
    private ProgressBar loadingBar = null;
    private SubtitleView subtitleView;
    private SubtitleManager subtitleManager = null;

    private boolean autoStartEnabled = true;
    private boolean seekEnabled = false;

    private CyberPlayerSurface mediaSurface = null;
    private RelativeLayout surfaceContainer = null;

    /**
     * Null without an engine.
     */
    public Bitmap takeSnapshot() {
        if (null != player)
            return player.takeSnapshot();

        return null;
    }

    /**
     * @return 文件格式的扩展名 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static String getExtension() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getExtension();
        } else
            return null;
    }

    /**
     * @return 文件格式的全名 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static String getLongName() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getLongName();
        } else
            return null;
    }

    /**
     * @return 音频编码名称 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static String getAcodecName() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getAcodecName();
        } else
            return null;
    }

    /**
     * @return 视频编码名称 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static String getVcodecName() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getVcodecName();
        } else
            return null;
    }

    /**
     * @return 总码率 该接口不需要创建BVideoView对象，直接调用即可。<br>
     *         单位kb/s
     */
    public static int getTotBitRateKb() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getTotBitRateKb();
        } else
            return 0;
    }

    /**
     * @return 文件大小 该接口不需要创建BVideoView对象，直接调用即可。<br>
     *         单位kb
     */
    public static int getFileSizeKb() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getFileSizeKb();
        } else
            return 0;
    }

    /**
     * @return 时长 该接口不需要创建BVideoView对象，直接调用即可。
     */
    public static int getDurationUs() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getDurationUs();
        } else
            return 0;
    }

    /**
     * @return 资源标题 该接口不需要创建BVideoView对象，直接调用即可。<br>
     */
    public static String getTitle() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getTitle();
        } else
            return null;
    }

    /**
     * @return 视频码率 该接口不需要创建BVideoView对象，直接调用即可。<br>
     *         单位kb/s
     */
    public static int getVBitRateKb() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getVBitRateKb();
        } else
            return 0;
    }

    /**
     * @return 帧率 该接口不需要创建BVideoView对象，直接调用即可。<br>
     */
    public static float getFrameRate() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getFrameRate();
        } else
            return 0;
    }

    /**
     * @return 音频采样率 该接口不需要创建BVideoView对象，直接调用即可。<br>
     */
    public static int getSampleRate() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getSampleRate();
        } else
            return 0;
    }

    /**
     * @return 音频通道数 该接口不需要创建BVideoView对象，直接调用即可。<br>
     */
    public static int getChannels() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getChannels();
        } else
            return 0;
    }

    /**
     * @return 音频码率 该接口不需要创建BVideoView对象，直接调用即可。<br>
     *         单位kb/s
     */
    public static int getABitRateKb() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getABitRateKb();
        } else
            return 0;
    }

    /**
     * @return 视频帧 该接口不需要创建BVideoView对象，直接调用即可。<br>
     */
    public static ByteBuffer getBytebuffer() {
        // Depends on the shared core rather than mediaInfoReady, so it returns null after
        // destroyThumbnail even though the metadata getters still answer.
        if (sharedPlayerCore != null)
            return sharedPlayerCore.byteBuffer;
        return null;
    }

    /**
     * @return 视频预览图 该接口不需要创建BVideoView对象，直接调用即可。<br>
     */
    public static Bitmap getBitmap() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getBitmap();
        }
        return null;
    }
    
    public static int[] getSupportedBitrateKb() {
        if (mediaInfoReady) {
            return sharedMediaMetaData.getSupportedBitrateKb();
        } else {
            return null;
        }
    }
    
    /**
     * Also recomputes resolutionIndex from bitrateIndex, so after new media is read the resolution
     * index matches the new list.
     */
    public static String[] getSupportedResolution() {
        if (mediaInfoReady) {
            updateResolutionIndex();        // 码率index转换为分辨率
            return sharedMediaMetaData.getSupportedResolution();
        } else {
            return null;
        }
    }

    /**
     * Inverse of updateBitrateIndex. Example: array {800, 300, 1500} with bitrateIndex 1 gives
     * sorted[1] = 800, which is position 0. A rank past the end takes the highest bitrate: {500,
     * 200} with rank 3 gives 500, position 0. No array or rank -1 resets to -1.
     */
    private static void updateResolutionIndex() {
        int[] bitrateArray = null;

        if (mediaInfoReady) {
            bitrateArray = sharedMediaMetaData.getSupportedBitrateKb();
        }

        if (bitrateArray != null && bitrateIndex != -1) {
            int arrayLen = bitrateArray.length;
            int[] sortedBitrateArray = Arrays.copyOf(bitrateArray, arrayLen);
            Arrays.sort(sortedBitrateArray);
            if (bitrateIndex >= arrayLen) {
                resolutionIndex = indexOfValue(sortedBitrateArray[arrayLen - 1], bitrateArray);
            } else {
                resolutionIndex = indexOfValue(sortedBitrateArray[bitrateIndex], bitrateArray);
            }
        } else {
            resolutionIndex = -1;
        }
    }

    /**
     * Returns the first matching position, or -1 when the value is absent.
     */
    private static int indexOfValue(int value, int[] array) {
        int arrayLen = array.length;
        for (int i = 0; i < arrayLen; i++) {
            if (value == array[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 获取媒体资源信息：编码名称\时长\码率\帧率等 该接口不需要创建BVideoView对象，直接调用即可。<br>
     *输出数据
     */
    public static int getMediaInfo(Context context, String mediaUrl, int videowidth, int videoheight, int flags) {
        // Same as the full form with no decryption token.
        return getMediaInfo(context, mediaUrl, videowidth, videoheight, flags, null);
    }

    /**
     * 获取媒体资源信息：编码名称\时长\码率\帧率等 该接口不需要创建BVideoView对象，直接调用即可。<br>
     *输出数据
     */
    public static int getMediaInfo(Context context, String mediaUrl, int videowidth, int videoheight, int flags,
                                   String decryptToken) {
        // The core is created and initialised once and then reused. When the native libraries
        // failed, the core is dropped and 305 is returned, leaving earlier metadata and
        // mediaInfoReady as they were. Otherwise it configures the core, reads the metadata, marks
        // it ready and returns 0.
        if (sharedPlayerCore == null) {
            sharedPlayerCore = new CyberPlayerCore(context);
            sharedPlayerCore.init();
        }

        if (CyberPlayerCore.nativeLibError) {
            Log.e("CyberPlayerVideoView", "BVideoView MEDIA_ERROR_NATIVELIB_LOAD");
            sharedPlayerCore = null;
            return MEDIA_ERROR_EIO; // EIO
        } else {
            sharedPlayerCore.configure(videowidth, videoheight, flags);
            sharedPlayerCore.setDrmToken(decryptToken);
            sharedMediaMetaData = sharedPlayerCore.readMetaData(mediaUrl);
            mediaInfoReady = true;
            return 0;
        }
    }

    /**
     * 获取媒体资源信息：编码名称\时长\码率\帧率等 该接口不需要创建BVideoView对象，直接调用即可。<br>
     * videowidth,videoheight,flags.输出数据
     */
    public static int getMediaInfo(Context context, String mediaUrl, String drmToken) {
        if (sharedPlayerCore == null) {
            sharedPlayerCore = new CyberPlayerCore(context);
            sharedPlayerCore.init();
        }

        if (CyberPlayerCore.nativeLibError) {
            Log.e("CyberPlayerVideoView", "BVideoView MEDIA_ERROR_NATIVELIB_LOAD");
            sharedPlayerCore = null;

            return MEDIA_ERROR_EIO; // EIO
        } else {
            // This variant configures the core with zero width, height and flags.
            int videowidth = 0;
            int videoheight = 0;
            int flags = 0;

            sharedPlayerCore.configure(videowidth, videoheight, flags);
            sharedPlayerCore.setDrmToken(drmToken);
            sharedMediaMetaData = sharedPlayerCore.readMetaData(mediaUrl);
            mediaInfoReady = true;
            return 0;
        }
    }

    /**
     * 获取媒体资源信息：编码名称\时长\码率\帧率等 该接口不需要创建BVideoView对象，直接调用即可。<br>
     * videowidth,videoheight,flags.输出数据
     */
    public static int getMediaInfo(Context context, String mediaUrl) {
        // Same as the token form with a null token.
        return getMediaInfo(context, mediaUrl, null);
    }

    public static void destroyThumbnail() {
        // Releases the native core and drops it, so the next getMediaInfo creates a new one;
        // mediaInfoReady and the loaded metadata stay.
        if (null != sharedPlayerCore) {
            sharedPlayerCore.release();
            sharedPlayerCore = null;
        }
    }

    /**
     * 外挂字幕文件
     *
     * @param subFile
     *            文件路径
     * @return 成功为0
     */
    public int setExtSubtitleFile(String subFile) {
        // Null gives -2; otherwise the path goes to a static CyberPlayer setting and 0 is returned
        // without checking the file.
        if (null == subFile) {
            Log.w("CyberPlayerVideoView", "setExtSubtitleFile subFilePath==null\n");
            return -2;
        }
        CyberPlayer.setExtSubtitleFile(subFile);
        return 0;
    }

    public int openExtSubFile(String subFile) {
        // -2 for a null path, -1 without an engine, otherwise the engine's result.
        if (null == subFile) {
            Log.w("CyberPlayerVideoView", "openExtSubFile subFilePath==null\n");
            return -2;
        }
        if (null != player)
            return player.openExtSubFile(subFile);
        return -1;
    }

    public void setIsShowSubtitle(boolean bShow) {
        // Each subtitle setter forwards only changes; the field defaults count as the current
        // state, so setting them again does nothing. Without a player the value is kept, and
        // onPrePared hands it to the next engine.
        if (subtitleVisible != bShow) {
            subtitleVisible = bShow;
            if (subtitleVisible && null != player) {
                player.setShowSubtitle(1);
            } else if (null != player) {
                player.setShowSubtitle(0);
            }
        } else {
            Log.w("CyberPlayerVideoView", "setIsShowSubtitle error: new visibility is same as older!\n");
        }
    }

    public void setSubtitleColor(int iColor) {
        if (subtitleColor != iColor) {
            subtitleColor = iColor;
            if (null != player)
                player.setSubtitleColor(iColor);
        } else {
            Log.w("CyberPlayerVideoView", "setSubtitleColor error! Because the new color is same as the older.\n");
        }
    }

    public void setSubtitleFontScale(double fFontScale) {

        // Values below 0.1 are only logged and still applied.
        if (fFontScale < 0.1) {
            Log.w("CyberPlayerVideoView", "setSubtitleFontScale error! Because the new FontScale is too small.\n");
        }
        // The engine takes tenths as an int: 1.25 becomes 12 and 0.05 becomes 0.
        int iPixel = (int)(fFontScale * 10);
        if ( subtitleFontScale != fFontScale ) {
            subtitleFontScale = fFontScale;
            if (null != player)
                player.setSubtitleFontScale(iPixel);
        } else {
            Log.w("CyberPlayerVideoView", "setSubtitleFontScale error! Because the new FontScale is same as the older.\n");
        }
    }

    public void setSubtitleAlignMethod(int iAlignMethod) {
        Log.w("CyberPlayerVideoView", "setSubtitleAlignMethod iAlignMethod=" + iAlignMethod);
        // Forwarded only on change; without an engine it is kept for onPrePared.
        if (subtitleAlignMethod != iAlignMethod) {
            subtitleAlignMethod = iAlignMethod;
            if (null != player)
                player.setSubtitleAlignMethod(subtitleAlignMethod);
        } else {
            Log.w("CyberPlayerVideoView", "setSubtitlePos error! Because the new position is same as the older.\n");
        }
    }

    /* mSec是毫秒. */
    public void manualSyncSubtitle(int mSec) {

        // Offset in milliseconds. -1 is the "unset" marker, so a -1 set before PREPARED is not
        // handed to the next engine.
        if ( subtitleSyncMs != mSec) {
            subtitleSyncMs = mSec;
            if (null != player)
                player.manualSyncSubtitle(subtitleSyncMs);
        } else {
            Log.w("CyberPlayerVideoView", "setSubtitlePos error! Because the new position is same as the older.\n");
        }
    }

    /* listeners */
    public void onSeekCompleted() {
        if (eventHandler != null) {
            eventHandler.sendEmptyMessageDelayed(4, progressUpdateIntervalMs); // UPDATE_UI
        }
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete();
        }
        useSeekPosition = false;
        seekTargetSec = 0;
    }

    public boolean onError(int errCode, int extra) {
        // Dropping the surface reference and retention makes the next START_PLAY build a new
        // surface.
        retainLastFrame = false;
        mediaSurface = null;

        // Reporting failures are only logged and do not affect the result.
        try {
            RestStatReporter reporter = RestStatReporter.getInstance(getContext());
            if (null != reporter) {
                reporter.reportError(videoPath, errCode, "");
            }
        } catch (Exception e) {
            Log.d("CyberPlayerVideoView", "StatRestClient exception:" + e.getMessage());
        }

        if (mOnErrorListener != null)
            return mOnErrorListener.onError(errCode, extra);
        else {
            if (null != subtitleManager) {
                subtitleManager.release();
            }
            return false;
        }
    }

    /**
     * The controller is always stored. It is bound to this view and refreshed only when
     * hasVideoView reports it has no view yet.
     */
    public void setMediaController(BMediaController mediaController) {
        this.mediaController = mediaController;

        if (mediaController != null && !mediaController.hasVideoView()) {
            mediaController.setMediaPlayerControl(this);
            mediaController.UpdateUI(playerStatus);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == resourceFinder.findId("baiduvideoview")) {
        }
    }

    @Override
    public boolean isPlaying() {
        // False without an engine.
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public void onPrePared() {
        // Seeks back when a target is pending, for example 83.7 s after a resolution switch. The
        // target is cleared in onSeekCompleted, not here.
        if (0 < seekTargetSec) {
            player.seekTo(seekTargetSec);
        }
        // The engine takes subtitle settings only while it plays, so those changed from their
        // defaults before now (before start, during preparation, or before a resolution switch
        // built this engine) are handed on here.
        if (!subtitleVisible)
            player.setShowSubtitle(0);
        if (subtitleColor != -1)
            player.setSubtitleColor(subtitleColor);
        if (subtitleFontScale != 1)
            player.setSubtitleFontScale((int)(subtitleFontScale * 10));
        if (subtitleAlignMethod != -1)
            player.setSubtitleAlignMethod(subtitleAlignMethod);
        if (subtitleSyncMs != -1)
            player.manualSyncSubtitle(subtitleSyncMs);

        if (mOnPreparedListener != null)
            mOnPreparedListener.onPrepared();

        // Posts SHOW_WATERMARK, which shows the label only if it has text.
        showWatermark();

        // Reports the video size, this view's pixel size and the duration in seconds.
        try {
            RestStatReporter reporter = RestStatReporter.getInstance(getContext());
            if (null != reporter) {
                JSONObject extras = new JSONObject();
                extras.put("videoWidth", getVideoWidth());
                extras.put("videoHeight", getVideoHeight());
                extras.put("playerWidth", getWidth());
                extras.put("playerHeight", getHeight());
                extras.put("duration", getDuration());
                reporter.reportPlay(videoPath, extras);
            }
        } catch (Exception e) {
            Log.d("CyberPlayerVideoView", "StatRestClient exception:" + e.getMessage());
        }
    }

    @Override
    public void onCompletion() {
        // During a resolution switch this is the restart; start() acts only if playerStatus is
        // already IDLE, otherwise it returns without posting.
        if (useSeekPosition) {
            start();
        } else {
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion();
            eventHandler.sendEmptyMessage(8); // PLAYBACK_COMPLETE
            hideWatermark();
        }
    }

    /**
     * Buffering intervals gathered by onInfo since the last end report.
     */
    JSONArray bufferStatsArray = new JSONArray();
    Date bufferStartTime = null;

    @Override
    public void onCompletionWithParam(int param) {
        String bufferStats = null;

        // The array is taken and replaced before the branch, so intervals recorded by an engine
        // stopped for a resolution switch are dropped.
        if (bufferStatsArray != null) {
            bufferStats = bufferStatsArray.toString();
            bufferStatsArray = new JSONArray();
        }

        if (useSeekPosition) {
            start();
        } else {
            if (mOnCompletionWithParamListener != null)
                mOnCompletionWithParamListener.OnCompletionWithParam(param);

            // report
            try {
                // Adds any running interval, then reports the total and resets it for the next
                // playback.
                if (playStartMillis != 0) {
                    int interval = (int)(System.currentTimeMillis() - playStartMillis) / 1000;
                    playStartMillis = 0;
                    playIntervalSec += interval;
                }

                int playInterval = playIntervalSec;
                playIntervalSec = 0;

                RestStatReporter reporter = RestStatReporter.getInstance(getContext());
                if (null != reporter) {
                    JSONObject extras = new JSONObject();
                    extras.put("playInterval", playInterval);
                    extras.put("buffering", new JSONArray(bufferStats));
                    reporter.reportEnd(videoPath, extras);
                }
            } catch (Exception e) {
                Log.d("CyberPlayerVideoView", "StatRestClient exception:" + e.getMessage());
            }
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        // stat buffer info:
        try {
            // A 701 stores the start time; a 702 adds an entry only when a start is pending, so a
            // stray 702 adds nothing and a second 701 replaces the first. Timestamps are formatted
            // with milliseconds in the GMT+8 zone.
            if (what == MEDIA_INFO_BUFFERING_START) {
                bufferStartTime = new Date();
            } else if (what == MEDIA_INFO_BUFFERING_END) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                if (null != bufferStartTime) {
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    String bufferStart = formatter.format(bufferStartTime);
                    bufferStartTime = null;

                    String bufferEnd = formatter.format(new Date());
                    JSONObject bufferStat = new JSONObject();
                    bufferStat.put("startTimestamp", bufferStart);
                    bufferStat.put("endTimestamp", bufferEnd);

                    bufferStatsArray.put(bufferStat);
                }
            }

        } catch (Exception e) {
            Log.d("CyberPlayerVideoView", "buffer stat exception :" + e.getMessage());
        }

        if (mOnInfoListener != null)
            mOnInfoListener.onInfo(what, extra);
    }

    /**
     * Created once, on the first call; the error callback from that call is kept and later
     * arguments are ignored.
     */
    public SubtitleManager getSubtitlePlayManger(SubtitleErrorCallback baiduSubtitleErrListener) {

        if (null == subtitleManager) {
            subtitleManager = SubtitleManager.create(appContext, this, subtitleView, baiduSubtitleErrListener);
        }

        return subtitleManager;
    }

    /**
     * position is in milliseconds; nothing happens before getSubtitlePlayManger has created the
     * manager.
     */
    private void seekSubtitleTo(int position) {
        if (null != subtitleManager) {
            subtitleManager.seek(position);
        }
    }

    /**
     * Seconds: written in surfaceDestroyed and zeroed by stopPlayback.
     */
    private double lastPositionSec = 0.0;

    /**
     * Null before the first START_PLAY and again after an IDLE status releases it.
     */
    private PlayerEngine player = null;

    private String videoPath = null;

    /**
     * Milliseconds refreshed on each UI tick; 0 until the first tick, which keeps the caching math
     * from running.
     */
    private int durationMs = 0;
    /**
     * Written only in onPlayStatusChanged; START_PLAY, start() and selectResolutionType branch on
     * it.
     */
    private PlayerEngine.PlayerStatus playerStatus = PlayerEngine.PlayerStatus.PLAYER_IDLE;
    private long createdTimeMillis = System.currentTimeMillis();

    private int progressUpdateIntervalMs = 200;
    private int mHideTimeoutTicks = 30;     // 6000ms
    private int hideTickCounter = 0;

    private int scalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    private Context appContext;

    /**
     * Software decoding by default, so START_PLAY starts without waiting for surfaceCreated.
     */
    private int decodeMode = DECODE_SW;
    private boolean fastStartEnabled = false;
    private boolean playbackStarted = false;

    private final String jarAndSoModeTag = "CyberPlayer_Used_By_JarAndSo_Mode";
    private final String reflectModeTag = "CyberPlayer_Used_By_Reflect_Mode";

    private boolean cacheInfoEnabled = true;
    /**
     * Whole seconds played, summed across pause and resume and reset after each end report.
     */
    private int playIntervalSec = 0;
    /**
     * 0 means the play clock is stopped; start and resume set it, pause and the end report consume
     * it.
     */
    private long playStartMillis = 0;

    private boolean retainLastFrame = false;

}
