/*
 * Hosts video playback as an Android layout: it builds a stack of child views, creates a
 * MediaPlayerEngine on start and relays the engine's callbacks to the app's listeners and to an
 * optional BMediaController. Engine callbacks that touch views become numbered messages on the
 * handler, so layout changes, surface rebuilds and the periodic progress tick run on the handler's
 * looper thread. playStatus, surfaceDetached, resolutionChanging and seekPositionSec are the state
 * these paths share. The first start also runs an access-key check on a background thread, and its
 * result only shows or hides error text. A separate group of static methods reads file metadata
 * through a shared CyberPlayerCore, apart from any view instance.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.cyberplayer.core.MediaPlayerEngine.CacheStatus;
import com.baidu.cyberplayer.core.MediaPlayerEngine.PlayStatus;
import com.baidu.cyberplayer.subtitle.SubtitleManager;
import com.baidu.cyberplayer.subtitle.SubtitleView;
import com.baidu.cyberplayer.subtitle.utils.SubtitleErrorCallback;
import com.baidu.cyberplayer.utils.CodecUtil;
import com.baidu.cyberplayer.utils.ConfigFacade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 多媒体播放器的核心类，提供基本的播放控制功能
 */
public class BVideoView extends RelativeLayout implements SurfaceHolder.Callback,
        View.OnClickListener, BMediaController.VideoViewControl, MediaPlayerEngine.PlayerCallback {
    /**
     * 通过AccessKey和SecretKey设置AK。
     * 
     * @param accessKey accessKey
     * @param secretKey secretKey
     */
    public static void setAKSK(String accessKey, String secretKey) {
        // Both keys are static, so they apply to every BVideoView in the process. They are read
        // when the next engine is built in handler case 2, and the access key is also read by the
        // auth check.
        BVideoView.accessKey = accessKey;
        BVideoView.secretKey = secretKey;
    }

    /**
     * 通过AccessKey设置AK。
     * 
     * @param accessKey accessKey
     */
    public static void setAK(String accessKey) {
        // The secret key is left unchanged, so a value from an earlier setAKSK call stays in use.
        BVideoView.accessKey = accessKey;
    }

    /**
     * 设置CyberPlayerSDK各个so库所在的目录
     * 
     * @param path 各个so库所在的目录
     */
    public static void setNativeLibsDirectory(String path) {
        CyberPlayer.setNativeLlibsDirectory(path);
    }

    /**
     * 当BVideoView在jar+so模式下使用时，用户通过此方法设置player和core so库的名称
     * 
     * @param playerLibName player so库的名称
     * @param coreLibName core so库的名称
     */
    public static void setNativeLibsFileName(String playerLibName, String coreLibName) {
        CyberPlayer.setNativeLibsFileName(playerLibName, coreLibName);
    }

    /**
     * Output formats taken by the format argument of getMediaInfo and passed on to
     * CyberPlayerCore.configure.
     */
    public static final int RAW_YUV420 = 0;
    public static final int RAW_RGB565 = 1;
    public static final int RAW_ARGB8888 = 2;
    public static final int BMP_OBJECT = 3;
    /**
     * Decode modes stored by setDecodeMode and handed to each new engine. With DECODE_HW,
     * setDataSource waits for surfaceCreated; the other three modes set it at start.
     */
    public static final int DECODE_HW = 0;
    public static final int DECODE_SW = 1;
    public static final int DECODE_MHW = 2;
    public static final int DECODE_MHW_AUTO = 3;
    /**
     * Error codes that can reach OnErrorListener through onError, which passes the engine's type
     * and code through unchanged.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;
    public static final int MEDIA_ERROR_NO_INPUTFILE = 301;
    public static final int MEDIA_ERROR_INVALID_INPUTFILE = 302;
    public static final int MEDIA_ERROR_NO_SUPPORTED_CODEC = 303;
    public static final int MEDIA_ERROR_DISPLAY = 304;
    public static final int MEDIA_ERROR_EIO = 305;
    public static final int MEDIA_ERROR_UAS_ERRORPARAM = 513;
    public static final int MEDIA_ERROR_UAS_USER_NOT_EXIT = 543;
    public static final int MEDIA_ERROR_UAS_ERR_USER_SIGN = 546;
    public static final int MEDIA_ERROR_MC_EXCEPTION = -2000;
    public static final int MEDIA_ERROR_MC_LOW_SYSTEM_VERSION = -2001;
    public static final int MEDIA_ERROR_MC_NOT_SUPPORT = -2002;
    /**
     * Info codes that onInfo forwards unchanged to OnInfoListener.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_PLAYING_QUALITY = 850;
    public static final int MEDIA_INFO_PLAYING_AVDIFFERENCE = 851;
    /**
     * Default value of resolutionType; selectResolutionType compares a new request against the
     * stored type and skips it if they are equal.
     */
    public static final int RESOLUTION_TYPE_AUTO = -1;
    /**
     * setVideoScalingMode accepts only these two values; any other value falls back to
     * SCALE_TO_FIT_WITH_CROPPING.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    /**
     * 设置播放器解码模式
     * 
     * @param mode {@link #DECODE_HW}、{@link #DECODE_SW}、{@link #DECODE_MHW}、{@link #DECODE_MHW_AUTO}
     */
    public void setDecodeMode(int mode) {
        // Takes effect only for the next engine built in handler case 2, and a running engine
        // keeps its mode. The mode also decides whether setDataSource happens at start or waits
        // for surfaceCreated.
        decodeMode = mode;
    }

    /**
     * 选择清晰度。
     * 
     * @param resolutionType 清晰度类型
     */
    public void selectResolutionType(int resolutionType) {
        // A request is ignored while a switch is already in progress or when the type is
        // unchanged, so repeated calls don't restart playback.
        if (resolutionChanging || resolutionType == this.resolutionType) {
            return;
        }
        // When the player is not prepared, the new type is only stored, and case 2 hands it to the
        // next engine.
        this.resolutionType = resolutionType;
        if (playStatus == PlayStatus.PLAYER_PREPARED) {
            // Saved before stopping so that getCurrentPosition keeps reporting it and onPrePared
            // seeks the new engine there. For example, at 83.6 s the int 83 is kept and the new
            // stream resumes at 83.0 s.
            seekPositionSec = getCurrentPosition();
            // While this flag is true, onCompletion and OnCompletionWithParam call start() instead
            // of reporting completion. onSeekCompleted clears it.
            resolutionChanging = true;
            stopPlayback();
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
     * 设置prortocol相关参数
     * 
     * @param strKey 关键字
     * @param strValue 设定参数值
     */
    public void setParametKey(String strKey, String strValue) {
        CyberPlayer.setParametKey(strKey, strValue);
    }

    /**
     *  设置原生缓冲区大小
     * @param buffersize 缓冲区大小（单位字节）
     */
    public void setCacheBufferSize(long buffersize) {
        CyberPlayer.setNativeBufferSize(buffersize);
    }

    /**
     * 设置视频开始播放需要缓存的时间
     * 
     * @param second 缓存的时间（单位秒）
     */
    public void setCacheTime(float second) {
        CyberPlayer.setCacheTime(second);
    }

    /**
     * 设置自定义Http头部
     * 
     * @param httpHeaderBuffer httpHeaderBuffer为http的key-value键值对，以“\r\n”分隔，
     *            比如为Date:Mon, 31 Dec 2001 04: 25:57 GMT\r\nServer
     *            :Apache/1.3.14 (Unix)\r\nContent-type:text/html\r\n
     */
    public void setCustomHttpHeader(String httpHeaderBuffer) {
        CyberPlayer.setCustomHttpHeader(httpHeaderBuffer);
    }

    /**
     * 获取mediaId
     */
    public String GetMediaId() {
        // Works on the path given to setVideoPath; before that call, videoPath is null.
        return CodecUtil.getMediaId(videoPath);
    }

    /**
     * 设置p2p缓存目录
     * 
     * @param strP2pCachePath 缓存路径
     */
    public void setP2pCachePath(String strP2pCachePath) {
        CyberPlayer.setP2pCachePath(strP2pCachePath);
    }

    /**
     * 是否打开P2P加速功能
     * 
     * @param bEnableP2p true为开启P2P加速功能，false为关闭P2P加速功能
     */
    public void setEnableP2p(boolean bEnableP2p) {
        CyberPlayer.setEnableP2p(bEnableP2p);
        // Sets the flag on both CyberPlayer and the MediaPlayerEngine class, so it affects the
        // whole process rather than one view.
        MediaPlayerEngine.setP2pEnabled(bEnableP2p);
    }

    /**
     * 杜比功能开关
     * 
     * @param bEnableDolby true为开启杜比功能，false为关闭杜比功能
     */
    public void setEnableDolby(boolean bEnableDolby) {
        CyberPlayer.setEnableDolby(bEnableDolby);
    }

    public interface OnPreparedListener {
        /**
         * 在准备就绪可以开始回放时调用
         */
        public void onPrepared();
    }

    /**
     * 注册准备就绪回调接口
     * 
     * @see OnPreparedListener
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public interface OnCompletionListener {
        /**
         * 在回放完成后调用
         */
        public void onCompletion();
    }

    /**
     * 注册播放完成回调接口
     * 
     * @see OnCompletionListener
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public interface OnErrorListener {
        /**
         * 在回放错误时调用
         * 
         * @param errCode 错误码
         * @param extra 额外信息
         * @see #MEDIA_ERROR_UNKNOWN
         * @see #MEDIA_ERROR_SERVER_DIED
         * @see #MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
         * @see #MEDIA_ERROR_IO
         * @see #MEDIA_ERROR_MALFORMED
         * @see #MEDIA_ERROR_UNSUPPORTED
         * @see #MEDIA_ERROR_TIMED_OUT
         * @see #MEDIA_ERROR_NO_INPUTFILE
         * @see #MEDIA_ERROR_INVALID_INPUTFILE
         * @see #MEDIA_ERROR_NO_SUPPORTED_CODEC
         * @see #MEDIA_ERROR_DISPLAY
         */
        public boolean onError(int errCode, int extra);
    }

    /**
     * 注册播放错误回调接口
     * 
     * @see OnErrorListener
     */
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public interface OnInfoListener {
        /**
         * 在回放过程中回调信息时调用
         * 
         * @param what 信息的类型
         * @param extra 额外信息,视what的不同而意义不同
         * @see #MEDIA_INFO_UNKNOWN
         * @see #MEDIA_INFO_VIDEO_TRACK_LAGGING
         * @see #MEDIA_INFO_BUFFERING_START
         * @see #MEDIA_INFO_BUFFERING_END
         * @see #MEDIA_INFO_BAD_INTERLEAVING
         * @see #MEDIA_INFO_NOT_SEEKABLE
         * @see #MEDIA_INFO_METADATA_UPDATE
         * @see #MEDIA_INFO_PLAYING_QUALITY
         * @see #MEDIA_INFO_PLAYING_AVDIFFERENCE
         */
        public boolean onInfo(int what, int extra);
    }

    /**
     * 注册播放信息回调接口
     * 
     * @see OnInfoListener
     */
    public void setOnInfoListener(OnInfoListener listener) {
        this.infoListener = listener;
    }

    /**
     * Called on every progress tick (message 4) while a controller is set and not being dragged,
     * whether playback is paused or running. The position is in milliseconds.
     */
    public interface OnPositionUpdateListener {
        /**
         * 在播放位置变化时调用
         * 
         * @param nowPosition 当前播放位置
         */
        boolean onPositionUpdate(long nowPosition);
    }

    /**
     * 注册播放位置变化回调接口
     * 
     * @see OnPositionUpdateListener
     */
    public void setOnPositionUpdateListener(OnPositionUpdateListener listener) {
        positionUpdateListener = listener;
    }

    /**
     * onCachingUpdate passes percent times durationSec, so the value is in the same unit as
     * durationSec, which is seconds.
     */
    public interface OnTotalCacheUpdateListener {
        /**
         * 在播放缓存总时长变化时调用
         * 
         * @param totalCacheMs
         *            当前缓存总时长
         */
        void onTotalCacheUpdate(long totalCacheMs);
    }

    /**
     * 注册播放缓存总长度回调接口
     * @see
     *          OnTotalCacheUpdateListener
     */
    public void setOnTotalCacheUpdateListener(OnTotalCacheUpdateListener listener) {
        totalCacheUpdateListener = listener;
    }

    /**
     * 缓冲区缓存进度变化
     */
    public interface OnPlayingBufferCacheListener {
        /**
         * 在播放缓存百分比变化时调用
         * 
         * @param percent
         *            当前缓存百分比
         */
        void onPlayingBufferCache(int percent);
    }

    /**
     * 注册播放缓存百分比变化回调接口
     * 
     * @see OnPlayingBufferCacheListener
     */
    public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener listener) {
        playingBufferCacheListener = listener;
    }

    public interface OnNetworkSpeedListener {
        /**
         * 实时网速回调
         * 
         * @param speed
         */
        void onNetworkSpeedUpdate(int speed);
    }

    /**
     * 注册网络速度回调接口
     */
    public void setOnNetworkSpeedListener(OnNetworkSpeedListener listener) {
        networkSpeedListener = listener;
    }

    public interface OnCompletionWithParamListener {
        /**
         * 在回放结束后调用
         * 
         * @param iParam
         */
        public void OnCompletionWithParam(int iParam);
    }

    /**
     * 注册带参数的播放完成回调接口
     * 
     * @see OnCompletionWithParamListener
     */
    public void setOnCompletionWithParamListener(OnCompletionWithParamListener listener) {
        completionWithParamListener = listener;
    }

    public interface OnSeekCompleteListener {
        public void onSeekComplete();

    }

    /**
     * 注册SEEK回调接口
     * 
     * @see OnSeekCompleteListener
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    /**
     * Static and shared by all views. setAKSK and setAK write them; requestAuth and engine
     * creation read them.
     */
    private static String accessKey = "";
    private static String secretKey = "";
    /**
     * Created lazily by getMediaInfo and shared by every view. destroyThumbnail releases it and
     * sets it back to null.
     */
    private static CyberPlayerCore mediaInfoCore = null;
    /**
     * Holds the last metadata read by getMediaInfo. The static getters read it only after
     * mediaInfoReady is true.
     */
    private static CBMetaData mediaMetaData = null;
    private static final Object mediaInfoLock = new Object();

    private Context context;

    /**
     * Subtitle settings are kept here so they survive engine rebuilds. Their default values act as
     * "not set" markers that onPrePared checks before passing a value to a new engine.
     */
    private volatile boolean showSubtitle = true; // 默认展示。
    private volatile int subtitleColor = -1; // 默认为-1。
    private volatile double subtitleFontScale = 1.0; // 默认为1.0。
    private volatile int subtitleAlignMethod = -1; // 默认为-1。
    private volatile int subtitleSyncMs = -1; // 默认为-1。
    private OnSeekCompleteListener seekCompleteListener = null;

    private ResourceIdResolver resourceIdResolver;// 资源ID解析器
    private String packageName;
    private ProgressBar loadingBar = null;
    private TextView overlayText = null;// 显示视频缓存进度
    private TextView infoText = null;
    private SubtitleView subtitleView;
    private SubtitleManager subtitleManager = null;
    private boolean subtitleAllowed = true;
    private boolean started = false;
    private MediaPlayerEngine player = null;
    private CyberPlayerSurface mediaSurface = null;
    private RelativeLayout surfaceContainer = null;
    private String videoPath = null;
    /**
     * Refreshed from the engine on each progress tick and zero until then. While it is zero, cache
     * progress in case 7 and total-cache updates are skipped.
     */
    private int durationSec = 0;
    /**
     * Written by onPlayStatusChanged on whatever thread the engine calls from. start, seekTo, the
     * handler and setVideoScalingMode read it to choose between the idle path and the running
     * path.
     */
    private MediaPlayerEngine.PlayStatus playStatus = PlayStatus.PLAYER_IDLE;
    private long createTime = System.currentTimeMillis();
    private TextView errorText = null;

    /**
     * Period of the progress tick (message 4), and also the delay before the tick restarts after a
     * seek.
     */
    private int seekDelayMs = 200;
    /**
     * Number of ticks after which a visible controller hides. hideCounter counts the ticks, and
     * any touch resets it.
     */
    private int controlsTimeout = 30;
    private int hideCounter = 0;
    /**
     * Seconds to seek to once the engine is prepared, set by seekTo while idle or by a resolution
     * switch. onSeekCompleted resets it, and a value of zero means onPrePared does not seek.
     */
    private double seekPositionSec = 0;
    private int decodeMode = DECODE_SW;// 0：硬解，1：软解，2：mediaplayer硬解，3：mediaplayer自动硬解

    private int resolutionType = RESOLUTION_TYPE_AUTO; // 清晰度
    private boolean resolutionChanging = false;
    private boolean p2pEnabled = false;

    private boolean seekPending = false;

    /**
     * Marker strings passed to ConfigFacade.setExtra: the first by the standard constructors, the
     * second by the constructors that take a package name.
     */
    private final String jarAndSoMode = "CyberPlayer_Used_By_JarAndSo_Mode";
    private final String reflectMode = "CyberPlayer_Used_By_Reflect_Mode";

    private boolean showCacheInfo = true;
    /**
     * True until surfaceCreated runs, and true again after surfaceDestroyed. It gates surface
     * rebuilds (message 9) and container clearing (message 10).
     */
    private boolean surfaceDetached = true;
    /**
     * Position captured when the surface is destroyed; stopPlayback resets it to zero.
     */
    private double lastPositionSec = 0.0;

    /**
     * Set by a successful getMediaInfo and not cleared anywhere in this class, so after
     * destroyThumbnail the static getters still return the last metadata.
     */
    private static boolean mediaInfoReady = false;


    /**
     * BVideoView嵌入到外壳APK中
     * 
     * @param context
     */
    public BVideoView(Context context) {
        // The standard view constructors use the app's own package name and pass the jar-and-so
        // marker to ConfigFacade.
        super(context);
        this.context = context;
        this.packageName = context.getPackageName();
        initLayout();
        ConfigFacade.setExtra(jarAndSoMode);
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.packageName = context.getPackageName();
        initLayout();
        ConfigFacade.setExtra(jarAndSoMode);
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.packageName = context.getPackageName();
        initLayout();
        ConfigFacade.setExtra(jarAndSoMode);
    }

    /**
     * BVideoView作为插件嵌入到外壳APK中
     * 
     * @param context
     * @param packageName 插件包名
     */
    public BVideoView(Context context, String packageName) {
        // These constructors take a separate package name so that setStoragePaths can point the
        // engine's library and files directories at that package, and they pass the reflect-mode
        // marker.
        super(context);
        this.context = context;
        this.packageName = packageName;
        initLayout();
        setStoragePaths();
        ConfigFacade.setExtra(reflectMode);
    }

    public BVideoView(Context context, AttributeSet attrs, String packageName) {
        super(context, attrs);
        this.context = context;
        this.packageName = packageName;
        initLayout();
        setStoragePaths();
        ConfigFacade.setExtra(reflectMode);
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle, String packageName) {
        super(context, attrs, defStyle);
        this.context = context;
        this.packageName = packageName;
        initLayout();
        setStoragePaths();
        ConfigFacade.setExtra(reflectMode);
    }
    /**
     * Builds both paths under the package's data directory; for example, package x.y gives
     * /data/data/x.y/lib and /data/data/x.y/files. A null name leaves the engine's directories
     * unset.
     */
    private void setStoragePaths() {
        if (packageName != null) {
            MediaPlayerEngine.setLibDir("/data/data/" + packageName + "/lib");
            MediaPlayerEngine.setFilesDir("/data/data/" + packageName + "/files");
        }
    }

    private void initLayout() {
        createLayout();
    }

    /**
     * Children added later draw on top: surface, then
     * loading and caching text, then subtitles, then error text.
     */
    private void createLayout() {
        RelativeLayout videoLayout = new RelativeLayout(context);
        this.addView(videoLayout, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This container holds at most the current CyberPlayerSurface, because every path that
        // adds a surface (resume, case 2, case 9) clears it first.
        surfaceContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoLayout.addView(surfaceContainer, lp);

        RelativeLayout normalViewContainer = new RelativeLayout(context);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        videoLayout.addView(normalViewContainer, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The loading spinner starts hidden. It is shown at start for remote or stream URLs when
        // showCacheInfo is on, and when a cache start status arrives.
        loadingBar = new ProgressBar(context);
        loadingBar.setMax(100);
        loadingBar.setProgress(10);
        loadingBar.setSecondaryProgress(100);
        loadingBar.setVisibility(View.GONE);
        normalViewContainer.addView(loadingBar, lp);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Shows the "Caching: n%" text set by message 6. It stays hidden until message 5 reports a
        // cache start.
        overlayText = new TextView(context);
        overlayText.setTextColor(android.graphics.Color.WHITE);
        overlayText.setVisibility(View.GONE);
        overlayText.setGravity(Gravity.CENTER_HORIZONTAL);
        normalViewContainer.addView(overlayText, lp);

        subtitleView = new SubtitleView(context);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoLayout.addView(subtitleView, lp);
        // Right-aligned text used only for the auth messages 11, 12 and 13.
        errorText = new TextView(context);
        errorText.setText("");
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoLayout.addView(errorText, lp);
        errorText.setVisibility(View.GONE);
    }

    /**
     * Only changes the text; message 5 controls its visibility separately.
     */
    private void showOverlayText(String string) {
        overlayText.setText(string);
    }

    /**
     * Only switches between GONE and VISIBLE, so a view set to INVISIBLE elsewhere is left as it
     * is.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            if (loadingBar.getVisibility() == View.GONE) {
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Follows the same two-state rule as setLoadingVisible.
     */
    private void setOverlayVisible(boolean visible) {
        if (visible) {
            if (overlayText.getVisibility() == View.GONE) {
                overlayText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (overlayText.getVisibility() == View.VISIBLE) {
                overlayText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置sdk日志等级
     * 
     * @param logLevel 日志等级
     */
    public void setLogLevel(int logLevel) {
        CyberPlayer.setLogLevel(logLevel);
    }

    private boolean retainLastFrame = false;
    private int scalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    /**
     * 设置在暂停或者异常时，是否保留最后一次的画面。不调用这个函数，默认情况下是关闭的。
     * 
     * @param retain
     */
    public void setRetainLastFrame(boolean retain) {
        // stopPlayback, onError and message 3 check this flag to decide whether to keep the
        // surface and its container. surfaceDestroyed and onError turn it back off.
        retainLastFrame = retain;
        CyberPlayer.setRetainLastFrame(retain);
    }

    /**
     * 设置视频播放路径，可以是网络资源的url，也可以是本地资源的文件路径。
     * 
     * @param videoPath 视频路径
     */
    public void setVideoPath(String videoPath) {
        // Only stored here. The next start hands it to a new engine, and a running engine keeps
        // its old path.
        this.videoPath = videoPath;
    }

    /**
     * 是否展示缓存相关的信息，默认为true。
     * 
     * @param show
     */
    public void showCacheInfo(boolean show) {
        // When false, message 5 keeps the spinner and cache text hidden, and case 2 does not show
        // the spinner.
        showCacheInfo = show;
    }

    /**
     * 设置画面缩放模式
     * 
     * @param mode <ul>
     *            <li>{@link #VIDEO_SCALING_MODE_SCALE_TO_FIT}</li>
     *            <li>
     *            {@link #VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING}</li>
     *            </ul>
     */
    public void setVideoScalingMode(int mode) {
        if (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT
                || mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            this.scalingMode = mode;
        }
        else {
            this.scalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
        }
        // While idle, the mode is only stored; it is applied at the next setDataSource in case 2
        // or surfaceCreated.
        if (playStatus == PlayStatus.PLAYER_IDLE) {
            return;
        }
        player.setScalingMode(scalingMode);
    }

    private boolean authChecked = false;
    private BMediaController mediaController;

    /**
     * Runs at most one completed check per view. An empty key posts message 11 and returns without
     * marking the check done, so a later start tries again.
     */
    private void requestAuth() {
        if (authChecked) {
            return;
        }
        if (accessKey == null || accessKey.equals("")) {
            handler.sendEmptyMessage(11);
            return;
        }
        // The request runs on its own thread, and its result arrives as message 12 or 13. start
        // does not wait for it, so playback goes ahead whatever the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri.Builder builder = Uri.parse("https://drm.media.baidubce.com").buildUpon()
                        .path("/v1/playerAuth")
                        .appendQueryParameter("ak", accessKey)
                        .appendQueryParameter("player",
                                "android-cyberplayer-1.10.1s")
                        .appendQueryParameter("platform", "Android");
                Uri uri = builder.build();
                HttpResponse res = null;
                try {
                    HttpClient client = createHttpClient();
                    HttpGet getRequest = new HttpGet(uri.toString());
                    // A failed call leaves res null, and handleAuthResponse treats that as a
                    // failure.
                    res = client.execute(getRequest);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Called from finally, so both the network-error path and the normal path end
                    // by posting a message.
                    handleAuthResponse(res);
                }
            }
        }).start();
    }

    /**
     * Builds a client with the platform's default TLS socket factory, HTTP/1.1 and UTF-8 content.
     * It registers plain sockets on port 80 and TLS on port 443 behind a thread-safe connection
     * manager.
     */
    private HttpClient createHttpClient() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, KeyManagementException, UnrecoverableKeyException {
        // 使用系统默认的证书和主机名校验
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
    }

    private void handleAuthResponse(HttpResponse res) {
        // Set before the outcome is known, so this view does not repeat even a failed check.
        authChecked = true;
        if (res == null || res.toString().equals("")) {
            handler.sendEmptyMessage(12);
            return;
        }

        boolean success = false;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity()
                    .getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            // The body is read line by line into one string and parsed as a JSON object. Parse
            // failures, cast failures and a missing ak field all fall into the catch and count as
            // failure.
            JSONObject json = (JSONObject) new JSONTokener(builder.toString()).nextValue();
            String clientAk = json.getString("ak");
            // Success needs the returned ak to match the key that was sent and no code field in
            // the reply. For example, a reply that carries a matching ak and also an error code
            // still fails.
            if (clientAk != null && clientAk.equals(accessKey) && !json.has("code")) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Message 13 hides the error text if it is showing, and message 12 shows the failure
            // text.
            if (success) {
                handler.sendEmptyMessage(13);
            } else {
                handler.sendEmptyMessage(12);
            }
        }
    }

    /**
     * 开始播放
     */
    public void start() {
        // Called before the idle check, so a start on a view that is already playing still
        // triggers the one-time auth check.
        requestAuth();

        if (playStatus != PlayStatus.PLAYER_IDLE) {
            return;
        }
        // Engine creation is posted as message 2 rather than done inline, so it runs on the
        // handler's thread.
        handler.sendEmptyMessage(2);
    }

    /**
     * 暂停
     */
    public void pause() {
        if (player != null) {
            player.pausePlayback();
        }
    }

    /**
     * 从暂停中回复，继续播放
     */
    public void resume() {
        if (player != null) {
            // On API levels below 16, or in software decoding, a surface dropped by stopPlayback
            // or onError is rebuilt and attached before resuming. In other cases the engine
            // resumes without a rebuild.
            if (mediaSurface == null && (Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)) {
                surfaceContainer.removeAllViews();
                mediaSurface = new CyberPlayerSurface(context);
                mediaSurface.getHolder().addCallback(this);
                surfaceContainer.addView(mediaSurface, new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                player.setSurface(mediaSurface);
            }
            player.resumePlayback();
        }
    }

    /**
     * 停止回放视频，释放播放器并清除屏幕
     */
    public void stopPlayback() {
        // After player.stop, the engine is released only when an idle status arrives through
        // message 3.
        lastPositionSec = 0;
        if (player != null) {
            player.stop();
        }
        // When the last frame is kept, the surface and container stay in place. Otherwise the
        // reference is dropped and, while the surface is attached, message 10 clears the
        // container.
        if (!retainLastFrame) {
            mediaSurface = null;
            if (!surfaceDetached && handler != null) {
                handler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * 跳转至指定位置
     * 
     * @param sec 单位秒
     */
    public void seekTo(double sec) {

        // Before preparation the target is only stored for onPrePared. After that, any pending
        // tick is cancelled until onSeekCompleted posts a new one.
        if (playStatus == PlayStatus.PLAYER_IDLE) {
            seekPositionSec = sec;
        }
        else {
            if (player != null) {
                handler.removeMessages(4);
                player.seekTo(sec);
            }
        }
        // External subtitles are moved in both cases, in milliseconds; for example, 12.5 s becomes
        // 12500.
        seekSubtitleTo((int) (sec * 1000));
    }

    /**
     * 获取视频总长度
     * 
     * @return
     */
    public int getDuration() {
        // With a player, the engine's value is used. Otherwise the static metadata from
        // getMediaInfo is converted from microseconds; for example, 125,000,000 µs gives 125 s.
        if (player != null) {
            return (int) player.getDurationSec();
        }
        else {
        	if (mediaInfoReady)
        		return mediaMetaData.getDurationUs() / 1000000;
        	else
        		return 0;
        }
    }

    /**
     * 从媒体信息中获取视频总时长，为静态方法
     */
    public static int getDurationInMediaInfo() {
    	// Unlike getDuration, this returns microseconds, not seconds.
    	if (mediaInfoReady)
    		return mediaMetaData.getDurationUs();
    	else
    		return 0;
    }

    /**
     * 根据返回值类型获取视频总长度
     * 
     * @param type
     * @return
     */
    public int getDuration(int type) {
        // The meaning of the mode value is up to the engine; without a player the result is zero.
        if (player != null) { return (int) player.getDurationByMode(type); }
        return 0;
    }
    /**
     * 返回playermanager的native版本号
     * 
     * @return
     */
    public String getNativeVersion() {
        if (player != null) { return player.getNativeVersion(); }
        return null;
    }

    /**
     * 获取当前回放的位置
     * 
     * @return 单位：秒
     */
    public int getCurrentPosition() {
        // During a resolution switch the saved position is reported, so the UI does not drop to
        // zero while the engines are swapped.
        if (resolutionChanging) {
            return (int) seekPositionSec;
        }
        else
            if (player != null) {
                return (int) player.getCurrentPositionSec();
            }
            else
                return 0;
    }

    /**
     * 获取当前回放的位置，获取精度为毫秒
     * 
     * @return 单位：毫秒
     */
    public long getCurrentPositionInMsec() {
        if (resolutionChanging) {
            // Whole seconds of the saved position times 1000; for example, 83.6 s gives 83000.
            return (int) seekPositionSec * 1000;
        }
        else
            if (player != null) {
                return (long) player.getCurrentPositionMs();
            }
            else
                return 0;
    }

    /**
     * 获取当前回放的URL
     */
    public String getCurrentPlayingUrl() {
        if (player != null) {
            return player.getPlayingUrl();
        }
        else {
            return null;
        }
    }

    private void setPlayProgress(int progress) {
        // Ignored during a resolution switch, so the controller keeps showing the saved position.
        if (resolutionChanging) {
            return;
        }
        if (mediaController != null) {
            mediaController.setProgress(progress);
        }
    }

    private void setCacheProgress(int cache) {
        if (mediaController != null) {
            // The controller receives the cache position plus 10; for example, 100 becomes 110.
            mediaController.setCache(cache + 10);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch, including one handled by a child such as the controller, restarts the
        // auto-hide count.
        this.hideCounter = 0;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each press toggles the controller. Returning false declines the rest of the gesture, so
        // only the down event reaches this method.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaController != null) {
                if (mediaController.getVisibility() == View.VISIBLE) {
                    mediaController.hide();
                }
                else {
                    mediaController.show();
                }
            }
        }
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Posts message 9 to rebuild a surface that was dropped while the view stayed attached.
        // The conditions match the ones resume uses.
        if (!surfaceDetached && mediaSurface == null
                && (Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW) && handler != null) {
            handler.sendEmptyMessage(9);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Marks the surface as usable before the checks below read it.
        surfaceDetached = false;
        // For DECODE_HW, message 2 leaves setDataSource to this point, when the surface exists.
        if (playStatus == PlayStatus.PLAYER_IDLE && decodeMode == DECODE_HW && player != null) {
            player.setScalingMode(scalingMode);
            player.setDataSource(videoPath, mediaSurface);
        }
        if (mediaSurface != null) {
            // Places this surface above other surface views in the window, while it stays beneath
            // the window's own content.
            mediaSurface.setZOrderMediaOverlay(true);
        }
        if (!surfaceDetached && mediaSurface == null
                && (Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW) && handler != null) {
            handler.sendEmptyMessage(9);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Turns off frame retention both here and in CyberPlayer, so the next stop or idle status
        // clears the surface.
        surfaceDetached = true;
        retainLastFrame = false;
        CyberPlayer.setRetainLastFrame(retainLastFrame);
        if (player != null) {
            // Saved in lastPositionSec; the next stopPlayback resets it.
            lastPositionSec = player.getCurrentPositionSec();
        }
        if (Build.VERSION.SDK_INT >= 16 && decodeMode == DECODE_SW) {
        }
    }

    @Override
    public void onPlayStatusChanged(PlayStatus status, int videoWidth, int videoHeight) {
        // Stored at once on the calling thread, so start and seekTo see the new status right away.
        // The view work happens later in message 3, which reads this field, not msg.obj.
        playStatus = status;
        if (handler != null) {
            Message msg = new Message();
            msg.what = 3;
            msg.obj = status;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCacheStatusChanged(CacheStatus status) {
        // Forwarded as message 5, so the spinner and cache text change on the handler's thread.
        if (handler != null) {
            Message msg = new Message();
            msg.what = 5;
            msg.obj = status;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCachingUpdate(int percent) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 7;
            msg.arg1 = percent;
            handler.sendMessage(msg);
        }
        // Turns the cache percentage into a share of the duration; for example, 40% of 250 s gives
        // 100. It is skipped until the first tick sets durationSec.
        if (totalCacheUpdateListener != null && durationSec > 0) {
            totalCacheUpdateListener.onTotalCacheUpdate((long)((percent / 100.0) * durationSec));
        }
    }

    @Override
    public void onPlayingBufferCache(int percent) {
        // Message 6 updates the caching text later on the handler, while the listener is called at
        // once on the calling thread.
        if (handler != null) {
            Message msg = new Message();
            msg.what = 6;
            msg.arg1 = percent;
            handler.sendMessage(msg);
        }
        if (playingBufferCacheListener != null) {
            playingBufferCacheListener.onPlayingBufferCache(percent);
        }
    }

    @Override
    public void onNetworkSpeedUpdate(int speed) {
        if (networkSpeedListener != null) {
            networkSpeedListener.onNetworkSpeedUpdate(speed);
        }
    }

    /**
     * 获取视频宽度
     */
    public int getVideoWidth() {
        // Without a player, this falls back to the static metadata, and to zero if getMediaInfo
        // has not run.
        if (player != null) { return player.getVideoWidth(); }
    	if (mediaInfoReady) {
    		return mediaMetaData.getWidth();
    	}
        return 0;
    }

    /**
     * 从媒体信息中获取视频宽度
     */
    public static int getVideoWidthInMediaInfo() {
    	if (mediaInfoReady)
    		return mediaMetaData.getWidth();
    	else
    		return 0;
    }
    
    /**
     * 获取视频高度
     */
    public int getVideoHeight() {
        // Uses the same fallback order as getVideoWidth.
        if (player != null) { return player.getVideoHeight(); }
    	if (mediaInfoReady) {
    		return mediaMetaData.getHeight();
    	}
        return 0;
    }

    /**
     * 从媒体信息中获取视频高度
     */
    public static int getVideoHeightInMediaInfo() {
    	if (mediaInfoReady)
    		return mediaMetaData.getHeight();
    	else
    		return 0;
    }

    /**
     * 截图
     */
    public Bitmap takeSnapshot() {
        if (player != null) {
            // Returns null when no engine exists.
            return player.captureBitmap();
        }
        else {
            return null;
        }
    }

    /**
     * 获取容器的名称
     * 
     */
    public static String getExtension() {
    	// Like the other static getters, this returns null or zero until getMediaInfo has
    	// succeeded once in the process.
    	if (mediaInfoReady) 
    		return mediaMetaData.getExtension();
    	else
    		return null;
    }

    /**
     * 获取码流的详细名称
     * 
     */
    public static String getLongName() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getLongName();
    	else
    		return null;
    }

    /**
     * 获取音频编码的名称
     * 
     */
    public static String getAcodecName() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getAcodecName();
    	else
    		return null;
    }

    /**
     * 获取视频编码的名称
     * 
     */
    public static String getVcodecName() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getVcodecName();
    	else
    		return null;
    }

    /**
     * 获取总码率(单位: kbps)
     * 
     */
    public static int getTotBitRateKb() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getTotBitRateKb();
    	else
    		return 0;
    }

    /**
     * 获取文件大小
     * 
     */
    public static int getFileSizeKb() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getFileSizeKb();
    	else
    		return 0;
    }

    /**
     * 获取视频总长度(单位: 微秒)
     * 
     */
    public static int getDurationUs() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getDurationUs();
    	else
    		return 0;
    }

    /**
     * 获取媒体标题
     * 
     */
    public static String getTitle() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getTitle();
    	else
    		return null;
    }

    /**
     * 获取视频码率(单位: kbps)
     * 
     */
    public static int getVBitRateKb() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getVBitRateKb();
    	else
    		return 0;
    }

    /**
     * 获取帧率(单位: 帧/秒)
     * 
     */
    public static float getFrameRate() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getFrameRate();
    	else
    		return 0.0f;
    }

    /**
     * 获取音频采样率(单位: Hz)
     * 
     */
    public static int getSampleRate() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getSampleRate();
    	else
    		return 0;
    }

    /**
     * 获取音频通道
     * 
     */
    public static int getChannels() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getChannels();
    	else
    		return 0;
    }

    /**
     * 获取音频码率(单位: kbps)
     * 
     */
    public static int getABitRateKb() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getABitRateKb();
    	else
    		return 0;
    }

    public static ByteBuffer getBytebuffer() {
    	// Reads the core's buffer directly. It depends only on the core existing, not on
    	// mediaInfoReady, so it returns null after destroyThumbnail.
    	if (mediaInfoCore != null)
    		return mediaInfoCore.byteBuffer;
    	else
    		return null;	
    }
    public static Bitmap getBitmap() {
    	if (mediaInfoReady)
    		return mediaMetaData.getBitmap();
    	else
    		return null;
    }

    public static int[] getSupportedBitrateKb() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getSupportedBitrateKb();
    	else
    		return null;
    }

    public static String[] getSupportedResolution() {
    	if (mediaInfoReady) 
    		return mediaMetaData.getSupportedResolution();
    	else
    		return null;
    }

    /**
     * 获取媒体信息
     * 
     * @param ctx Context load so依赖
     * @param mediaUrl 视频路径或视频url
     * @param scaleWidth 目标图片的宽
     * @param scaleHeight 目标图片的高
     * @param format 目标图片的格式，取值如下： <li>{@link #RAW_RGB565}, <li>{@link #RAW_ARGB8888},
     * <li>{@link #BMP_OBJECT}
     * @return 成功返回0
     * @see #RAW_RGB565
     * @see #RAW_ARGB8888
     * @see #BMP_OBJECT
     */
    public static int getMediaInfo(Context ctx, String mediaUrl, int scaleWidth,
            int scaleHeight, int format) {
        // The core is created once and reused. If the native libraries failed to load, the core is
        // dropped and MEDIA_ERROR_EIO is returned, so the next call tries to create it again.
        if (mediaInfoCore == null) {
            mediaInfoCore = new CyberPlayerCore(ctx);
            mediaInfoCore.init();
        }
        if (CyberPlayerCore.nativeLibError) {
            Log.e("CyberPlayerVideoView", "BVideoView MEDIA_ERROR_NATIVELIB_LOAD");
            mediaInfoCore = null;
            return MEDIA_ERROR_EIO;
        }
        // Sets the picture size and format for this read. mediaInfoReady is set no matter what
        // readMetaData returns.
        mediaInfoCore.configure(scaleWidth, scaleHeight, format);
        mediaMetaData = mediaInfoCore.readMetaData(mediaUrl);
        mediaInfoReady = true;
        return 0;
    }

    /**
     * 获取媒体信息
     * 
     * @param ctx Context load so依赖
     * @param mediaUrl 视频路径或视频url
     * @return 成功返回0
     */
    public static int getMediaInfo(Context ctx, String mediaUrl) {
        if (mediaInfoCore == null) {
            mediaInfoCore = new CyberPlayerCore(ctx);
            mediaInfoCore.init();
        }
        if (CyberPlayerCore.nativeLibError) {
            Log.e("CyberPlayerVideoView", "BVideoView MEDIA_ERROR_NATIVELIB_LOAD");
            mediaInfoCore = null;
            return MEDIA_ERROR_EIO;
        }
        // Passes zeros for size and format, unlike the five-argument form.
        mediaInfoCore.configure(0, 0, 0);
        mediaMetaData = mediaInfoCore.readMetaData(mediaUrl);
        mediaInfoReady = true;
        return 0;
    }

    /**
     * 销毁native中的内存
     */
    public static void destroyThumbnail() {
    	if (mediaInfoCore != null) {
    		mediaInfoCore.release();
    		// dropped, so the next getMediaInfo creates and initialises a new core
    		mediaInfoCore = null;
    	}
    }

    /**
     * 设置外挂字幕路径。
     * 
     * @param videoSubtitlePath 字幕路径，本地文件路径。
     * @return 0表示调用成功，-2表示路径为空。
     */
    public int setExtSubtitleFile(String videoSubtitlePath) {
        // Returns -2 on null. Otherwise it hands the path to CyberPlayer and returns 0 without
        // checking the file.
        if (videoSubtitlePath == null) {
            Log.w("CyberPlayerVideoView", "setExtSubtitleFile subFilePath==null\n");
            return -2;
        }
        CyberPlayer.setExtSubtitleFile(videoSubtitlePath);
        return 0;
    }

    /**
     * 打开外挂字幕文件
     * 
     * @param subFilePath
     * @return 若成功打开，返回0，否则返回负数
     */
    public int openExtSubFile(String subFilePath) {
        // The result stays -1 when no player exists; otherwise the engine's return value is passed
        // through.
        int ret = -1;
        if (subFilePath == null) {
            Log.w("CyberPlayerVideoView", "openExtSubFile subFilePath==null\n");
            return -2;
        }

        if (player != null) {
            ret = player.openExtSubtitle(subFilePath);
        }
        return ret;
    }

    /**
     * 设置是否需要展示字幕
     * 
     * @param isShowSubtitle 传入true表示展示字幕，默认为true。
     */
    public void setIsShowSubtitle(boolean isShowSubtitle) {
        // The subtitle setters forward only a changed value; a repeat logs a warning and leaves
        // the engine as it is. Without a player the value is kept, and onPrePared hands it to the
        // next engine.
        if (showSubtitle != isShowSubtitle) {
            showSubtitle = isShowSubtitle;
            if (showSubtitle && player != null) {
                player.setSubtitleVisible(1);
            }
            else if (player != null) {
                player.setSubtitleVisible(0);
            }

        }
        else {
            Log.w("CyberPlayerVideoView", "setIsShowSubtitle error: new visibility is same as older!\n");
        }
    }

    /**
     * 设置字幕的展示颜色。
     * 
     * @param iColor 字幕颜色
     */
    public void setSubtitleColor(int iColor) {
        if (subtitleColor != iColor) {
            subtitleColor = iColor;
            if (player != null)
                player.setSubtitleColor(subtitleColor);
        }
        else {
            Log.w("CyberPlayerVideoView", "setSubtitleColor error! Because the new color is same as the older.\n");
        }

    }

    /**
     * 设置字幕尺寸。
     * 
     * @param fFontScale double类型，1表示默认字幕尺寸，大于1表示放大
     */
    public void setSubtitleFontScale(double fFontScale) {
        if (fFontScale < 0.1) {
            Log.w("CyberPlayerVideoView", "setSubtitleFontScale error! Because the new FontScale is too small.\n");
        }
        // The engine takes tenths as an int; for example, 1.5 becomes 15 and 0.25 becomes 2.
        int iFontScale = (int) (fFontScale * 10);
        // The comparison uses the double value, so two scales that truncate to the same int are
        // both forwarded.
        if (subtitleFontScale != fFontScale) {
            subtitleFontScale = fFontScale;
            if (player != null)
                player.setSubtitleFontScale(iFontScale);
        }
        else {
            Log.w("CyberPlayerVideoView", "setSubtitleFontScale error! Because the new FontScale is same as the older.\n");
        }
    }

    /**
     * 设置字幕对齐方式。
     * 
     * @param iAlignMethod 对齐方式
     */
    public void setSubtitleAlignMethod(int iAlignMethod) {
        Log.w("CyberPlayerVideoView", "setSubtitleAlignMethod iAlignMethod=" + iAlignMethod);
        if (subtitleAlignMethod != iAlignMethod) {
            subtitleAlignMethod = iAlignMethod;
            if (player != null)
                player.setSubtitleAlignMethod(iAlignMethod);
        }
        else {
            Log.w("CyberPlayerVideoView", "setSubtitlePos error! Because the new position is same as the older.\n");
        }
    }

    /**
     * 字幕同步接口，单位是毫秒。
     * 
     * @param mSec
     */

    public void manualSyncSubtitle(int mSec) {
        // Follows the same change-only rule as the other subtitle setters. A value of -1 is also
        // the "not set" marker that onPrePared skips.
        if (subtitleSyncMs != mSec) {
            subtitleSyncMs = mSec;
            if (player != null)
                player.setSubtitleSyncMs(mSec);
        }
        else {
            Log.w("CyberPlayerVideoView", "setSubtitlePos error! Because the new position is same as the older.\n");
        }
    }

    public void onSeekCompleted() {
        if (handler != null) {
            // Restarts the progress tick after one tick period, since seekTo cancelled the pending
            // one.
            handler.sendEmptyMessageDelayed(4, seekDelayMs);
        }
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();
        }
        // Ends any resolution switch. The seek that onPrePared issued has completed, so the saved
        // position is cleared.
        resolutionChanging = false;
        seekPositionSec = 0.0;
    }

    public boolean onError(int type, int code) {
        // Drops frame retention and the surface reference, so case 2 builds a new surface at the
        // next start.
        retainLastFrame = false;
        mediaSurface = null;
        // When an error listener is registered, its answer is returned, and the subtitle release
        // below runs only when none is registered.
        if (errorListener != null) { return errorListener.onError(type, code); }
        if (subtitleManager != null) {
            subtitleManager.releaseSubtitle();
        }
        return false;
    }

    /**
     * 注册播放控制器
     * 
     * @see BMediaController
     */
    public void setMediaController(BMediaController mediaController) {
        this.mediaController = mediaController;
        if (mediaController != null) {
            // A controller already bound to a view is stored but not rebound. Passing null removes
            // the controller, and the progress tick does nothing without one.
            if (!mediaController.hasVideoView()) {
                mediaController.setMediaPlayerControl(this);
                // Brings the controller's UI in line with whatever status the view already has.
                mediaController.UpdateUI(playStatus);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == resourceIdResolver.getResourceId("baiduvideoview")) {
        }

    }

    @Override
    public boolean isPlaying() {
        if (player != null) { return player.isPlaying(); }
        return false;
    }

    @Override
    public void onPrePared() {
        // Zero means no pending seek. The target comes from seekTo while idle or from a resolution
        // switch.
        if (seekPositionSec > 0) {
            player.seekTo(seekPositionSec);
        }
        // The engine takes subtitle settings only while it plays, so those changed from their
        // defaults before now (before start, during preparation, or before a resolution switch
        // built this engine) are handed on here.
        if (!showSubtitle)
            player.setSubtitleVisible(0);
        if (subtitleColor != -1)
            player.setSubtitleColor(subtitleColor);
        if (subtitleFontScale != 1.0)
            player.setSubtitleFontScale((int) (subtitleFontScale * 10));
        if (subtitleAlignMethod != -1)
            player.setSubtitleAlignMethod(subtitleAlignMethod);
        if (subtitleSyncMs != -1)
            player.setSubtitleSyncMs(subtitleSyncMs);
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    @Override
    public void onCompletion() {
        // A stop made for a resolution switch ends here. start posts message 2 only if the status
        // is already idle, and then builds an engine with the new type.
        if (resolutionChanging) {
            start();
        }
        else {
            if (completionListener != null) {
                completionListener.onCompletion();
            }
            // Message 8 releases external subtitles after the listener has run.
            handler.sendEmptyMessage(8);
        }
    }

    @Override
    public void OnCompletionWithParam(int iParam) {
        // Handles a resolution switch the same way as onCompletion, but this path does not release
        // subtitles.
        if (resolutionChanging) {
            start();
        }
        else {
            if (completionWithParamListener != null) {
                completionWithParamListener.OnCompletionWithParam(iParam);
            }
        }
    }

    @Override
    public void onInfo(int type, int code) {
        if (infoListener != null) {
            infoListener.onInfo(type, code);
        }
    }

    /**
     * Every listener is optional, and each callback checks for null before calling it.
     */
    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;
    private OnCompletionWithParamListener completionWithParamListener = null;
    private OnErrorListener errorListener = null;
    private OnInfoListener infoListener = null;
    private OnPositionUpdateListener positionUpdateListener = null;
    private OnTotalCacheUpdateListener totalCacheUpdateListener = null;
    private OnPlayingBufferCacheListener playingBufferCacheListener = null;
    private OnNetworkSpeedListener networkSpeedListener = null;

    public SubtitleManager getSubtitlePlayManger(SubtitleErrorCallback errorCallback) {
        // Created only once; later calls return the same manager and ignore their errorCallback.
        if (subtitleManager == null) {
            subtitleManager = new SubtitleManager(context, this, subtitleView, errorCallback);
        }
        return subtitleManager;
    }

    // 直接seek到指定点。
    private void seekSubtitleTo(int mSec) {
        // Does nothing until getSubtitlePlayManger has created the manager.
        if (subtitleManager != null) {
            subtitleManager.seekTo(mSec);
        }
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the view. Every message code this class posts is handled by the switch below.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The engine is only built when idle, so repeated start() calls during playback do
                // nothing. Each start creates a fresh engine and reads the static keys and
                // videoPath at this moment; one still waiting for its surface is released first.
                case 2:

                    if (playStatus == PlayStatus.PLAYER_IDLE) {
                        if (player != null) {
                            player.release();
                        }
                        player = new MediaPlayerEngine(context, accessKey, secretKey, videoPath,
                                handler);
                        player.setPlayerCallback(BVideoView.this);
                        player.setP2pMode(p2pEnabled);
                        player.setDecodeMode(decodeMode);
                        player.setResolutionType(resolutionType);
                        // Local files show no spinner; remote or stream URLs show it when
                        // showCacheInfo allows.
                        if (!MediaPlayerEngine.isRemoteUrl(videoPath)
                                && !MediaPlayerEngine.isStreamUrl(videoPath)) {
                            // do nothing
                        }
                        else {
                            if (showCacheInfo) {
                                setLoadingVisible(true);
                            }
                        }
                        boolean surfaceLive = mediaSurface != null && !surfaceDetached;
                        // A surface kept by retainLastFrame is reused. Otherwise a new surface is
                        // created and the container is cleared before it is added.
                        if (mediaSurface == null) {
                            mediaSurface = new CyberPlayerSurface(context);
                            mediaSurface.getHolder().addCallback(BVideoView.this);
                            surfaceContainer.removeAllViews();
                            surfaceContainer.addView(mediaSurface, new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                            mediaSurface.setZOrderMediaOverlay(true);
                            Log.d("CyberPlayerVideoView", "mMediaSurface setZOrderMediaOverlay");
                        }

                        // 非DECODE_HW模式在此直接设置数据源，DECODE_HW模式在surfaceCreated中设置
                        // (a kept surface that is still live gets no surfaceCreated, so here too)
                        if (decodeMode == DECODE_SW || decodeMode == DECODE_MHW || decodeMode == DECODE_MHW_AUTO
                                || surfaceLive) {
                            player.setScalingMode(scalingMode);
                            player.setDataSource(videoPath, mediaSurface);
                        }

                        // External subtitles restart from the beginning for the new engine.
                        seekSubtitleTo(0);
                    }
                    break;
                case 3:
                    if (handler == null) { return; }
                    // An idle status tears everything down: it hides the indicators, clears the
                    // surface unless the last frame is kept, stops the tick and releases the
                    // engine, so the next start begins from nothing.
                    if (playStatus == PlayStatus.PLAYER_IDLE) {
                        setLoadingVisible(false);
                        setOverlayVisible(false);
                        if (!retainLastFrame) {
                            surfaceContainer.removeAllViews();
                            mediaSurface = null;
                        }
                        handler.removeMessages(4);
                        if (player != null) {
                            player.release();
                            player = null;
                        }
                    }
                    else
                        if (playStatus == PlayStatus.PLAYER_PREPARED) {
                            // A prepared status starts the progress tick, removing any pending
                            // tick first so that only one chain runs.
                            if (MediaPlayerEngine.isRemoteUrl(videoPath)
                                    || MediaPlayerEngine.isStreamUrl(videoPath)) {
                                setLoadingVisible(false);
                            }
                            handler.removeMessages(4);
                            handler.sendEmptyMessage(4);
                        }
                    if (mediaController != null) {
                        mediaController.UpdateUI(playStatus);
                    }
                    break;
                case 4:
                    if (handler == null) { return; }
                    if (player != null && mediaController != null) {
                        // While the user drags, the chain stops without rescheduling. A later
                        // message 4, from a prepared status or a finished seek, starts it again.
                        if (mediaController.getIsDragging()) { return; }
                        // Position listeners receive milliseconds, while the controller below
                        // works in seconds.
                        long nowPositionMsec = (long) player.getCurrentPositionMs();
                        if (positionUpdateListener != null) {
                            positionUpdateListener.onPositionUpdate(nowPositionMsec);
                        }
                        // When paused, ticks count toward hiding only while the controller is
                        // shown; the method then reschedules and skips the progress update.
                        if (!player.isPlaying()) {
                            if (mediaController.getVisibility() == View.VISIBLE) {
                                if (hideCounter++ > controlsTimeout) {
                                    hideCounter = 0;
                                    mediaController.hide();
                                }
                            }
                            handler.sendEmptyMessageDelayed(4, seekDelayMs);
                            return;
                        }
                        else {
                            // When playing with the controller hidden, the count is reset and the
                            // update is skipped, so counting starts fresh when the controller
                            // reappears.
                            if (mediaController.getVisibility() != View.VISIBLE) {
                                hideCounter = 0;
                                handler.sendEmptyMessageDelayed(4, seekDelayMs);
                                return;
                            }
                        }

                        // The counter advances once per tick, so the controller hides after 31
                        // ticks while playing and 32 while paused, about 6.2 and 6.4 s. Any touch
                        // resets it to zero.
                        hideCounter++;
                        if (mediaController.getVisibility() == View.VISIBLE) {
                            if (hideCounter > controlsTimeout) {
                                mediaController.hide();
                                hideCounter = 0;
                            }
                        }
                        final int position = (int) player.getCurrentPositionSec();
                        setPlayProgress(position);
                        // The durationSec set here feeds the cache scaling in message 7 and in
                        // onCachingUpdate.
                        durationSec = (int) player.getDurationSec();
                        mediaController.setMax(durationSec);
                        if (durationSec != 0) {
                            setPlayProgress(position);
                        }
                        handler.sendEmptyMessageDelayed(4, seekDelayMs);
                    }
                    break;

                case 5:
                    if (showCacheInfo) {
                        // Only CACHE_START shows the indicators; every other cache status hides
                        // them.
                        boolean visible = (CacheStatus) msg.obj == CacheStatus.CACHE_START;
                        setLoadingVisible(visible);
                        setOverlayVisible(visible);
                    }
                    else {
                        setLoadingVisible(false);
                        setOverlayVisible(false);
                    }
                    break;

                case 6:
                    // The percentage comes from onPlayingBufferCache through arg1.
                    showOverlayText("Caching: " + msg.arg1 + "%");
                    break;

                case 7:
                    if (durationSec > 0) {
                        // Uses the same percent-to-seconds scaling as onCachingUpdate, and
                        // setCacheProgress then adds 10.
                        int pos = (int) ((msg.arg1 / 100.0) * durationSec);
                        setCacheProgress(pos);
                    }
                    break;
                case 8:
                    if (subtitleManager != null) {
                        subtitleManager.releaseSubtitle();
                    }
                    break;
                case 9:
                    // The conditions are checked again because the surface state may have changed
                    // between posting and handling. The rebuild happens only while playing.
                    if (!surfaceDetached && mediaSurface == null
                            && (android.os.Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)) {
                        if (isPlaying()) {
                            surfaceContainer.removeAllViews();
                            mediaSurface = new CyberPlayerSurface(context);
                            mediaSurface.getHolder().addCallback(BVideoView.this);
                            surfaceContainer.addView(mediaSurface, new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                            player.setSurface(mediaSurface);
                        }
                    }
                    break;
                case 10:
                    // Once the surface is destroyed, the container is left as it is.
                    if (surfaceDetached) {
                        return;
                    }
                    surfaceContainer.removeAllViews();
                    break;
                case 11:
                    if (null != errorText) {
                        // Shown when start finds an empty access key; the auth check is then
                        // retried at the next start.
                        errorText.setText("Access Key为空，请调用setAK:设置Access Key!");
                        errorText.setVisibility(View.VISIBLE);
                        postInvalidate();
                    }
                    break;
                case 12:
                	if (null != errorText) {
                        errorText.setText("鉴权失败，请先注册成为百度开放云用户!");
                        errorText.setVisibility(View.VISIBLE);
                        postInvalidate();
                    }
                    break;
                case 13:
                	if (null != errorText) {
                		// The text is cleared only if a failure message is showing.
                		if (errorText.getVisibility() == View.VISIBLE) {
	                        errorText.setText("");
	                        errorText.setVisibility(View.GONE);
	                        postInvalidate();        		
                		}
                    } 
                    break;
                case 109:
                    // Sets the controller's progress from arg1, subject to the resolution-switch
                    // check in setPlayProgress.
                    setPlayProgress(msg.arg1);
                    break;
                 default:
                break;
                }
            }
        };
}
