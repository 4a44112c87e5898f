/*
 * Wraps a playback engine in a RelativeLayout that holds a video surface, a wait spinner, buffer
 * text and a subtitle layer, and relays an attached BMediaController. start posts
 * MSG_SETDATASOURCE, which builds a PlayerEngine and a CyberPlayerSurface and opens the video at
 * once or from surfaceCreated, depending on the decode mode. Engine callbacks record state and
 * post messages to handler, which runs every view change on the looper of the thread that built
 * the view; listener callbacks are called directly on the engine's thread. playStatus, surfaceView
 * and surfaceReleased are shared by the public calls, the surface callbacks and handler, and
 * decide whether a call acts now, is stored, or rebuilds the surface. A separate constructor
 * switches the instance to a CyberPlayerCore metadata path that the info getters read after
 * getMediaInfo.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.baidu.cyberplayer.subtitle.SubtitleManager;
import com.baidu.cyberplayer.subtitle.SubtitleView;
import com.baidu.cyberplayer.subtitle.utils.SubtitleErrorCallback;
import com.baidu.cyberplayer.utils.MediaUtils;
import com.baidu.cyberplayer.utils.ModeReporter;

import java.nio.ByteBuffer;

/**
 * Plays four roles: SurfaceHolder.Callback follows the surface lifecycle, VideoViewControl lets
 * BMediaController drive playback, PlayerListener receives engine events, and OnClickListener
 * takes view clicks.
 */
public class BVideoView extends RelativeLayout implements SurfaceHolder.Callback, View.OnClickListener,
        BMediaController.VideoViewControl, PlayerEngine.PlayerListener {
    private Context context;

    private SubtitleView subtitleView;
    private SubtitleManager subtitleManager;
    private boolean surfaceAllowed = true;
    private boolean pendingSurfaceRecreate = false;
    /**
     * Message codes read by handler; they only need to be distinct from each other.
     */
    private static final int MSG_STATE = 3;
    private static final int MSG_UPDATE_UI = 4;
    private static final int MSG_CACHESTATUS = 5;
    private static final int MSG_CACHE_PERCENT = 6;
    private static final int MSG_SEEK_UPDATE = 109;
    private static final int MSG_BUFFER_POS = 7;
    private static final int MSG_SUBTITLE_RELEASE = 8;
    private static final int MSG_RESET = 9;
    private static final int MSG_ADAPTHW = 10;
    private static final int MSG_SETDATASOURCE = 2;
    /**
     * Created anew by each MSG_SETDATASOURCE and released and cleared when a MSG_STATE finds the
     * status idle; public getters return a default while it is null.
     */
    private PlayerEngine mediaPlayer = null;

    /**
     * Null marks that the surface view must be rebuilt: stopPlayback (unless retainLastFrame) and
     * onError clear it, and MSG_SETDATASOURCE, MSG_RESET and resume create a new one when they
     * find it null.
     */
    private CyberPlayerSurface surfaceView = null;
    private RelativeLayout surfaceContainer = null;
    private String videoPath = null;
    /**
     * Refreshed from the engine on each playing MSG_UPDATE_UI tick; MSG_BUFFER_POS scales cache
     * percentages by it and skips the update while it is still 0.
     */
    private int duration = 0;
    /**
     * Written by onPlayStatusChanged on the engine's thread before MSG_STATE is posted, so handler
     * code reads the newest status rather than the one carried in msg.obj.
     */
    private PlayerEngine.PlayStatus playStatus = PlayerEngine.PlayStatus.PLAYER_IDLE;
    private long createTime = System.currentTimeMillis();
    /**
     * Static, so shared by all instances; each engine receives the values current when its
     * MSG_SETDATASOURCE runs, so setAKSK must come before start.
     */
    private static String accessKey = "";
    private static String secretKey = "";
    /**
     * Tick period in milliseconds for MSG_UPDATE_UI; with hideDelay at 30, a visible controller
     * hides on the 31st playing tick, about 31 × 200 = 6200 ms after the last touch.
     */
    private int updateInterval = 200;
    private int hideDelay = 30;
    private int hideCounter = 0;
    /**
     * Seek asked for while idle; onPrePared applies it only when it is above 0.0 and then clears
     * it.
     */
    private double pendingSeekSecond = 0.0;
    /**
     * Read when MSG_SETDATASOURCE runs and again by the surface callbacks and resume, which
     * rebuild the surface only for DECODE_SW or API levels below 16.
     */
    private int decodeMode = DECODE_SW;
    private boolean enableP2p = false;
    private boolean unusedFlag = false;
    /**
     * One of these two tags is reported from every constructor except the metadata one: the first
     * for the context-package constructors, the second for those given a package name.
     */
    private final String jarAndSoModeTag = "CyberPlayer_Used_By_JarAndSo_Mode";
    private final String reflectModeTag = "CyberPlayer_Used_By_Reflect_Mode";
    /**
     * Set by showCacheInfo; gates the spinner at start and the spinner and buffer text on each
     * cache status message.
     */
    private boolean cacheInfoEnabled = true;
    /**
     * True until surfaceCreated and again after surfaceDestroyed; MSG_RESET, MSG_ADAPTHW and
     * surfaceChanged act only while it is false.
     */
    private boolean surfaceReleased = true;
    /**
     * Saved from the engine in surfaceDestroyed and zeroed by stopPlayback.
     */
    private double lastPosition = 0.0;

    private static final Object lock = new Object();
    /**
     * DECODE_HW is the only mode whose video is opened from surfaceCreated rather than straight
     * away in MSG_SETDATASOURCE.
     */
    public static final int DECODE_HW = 0;
    public static final int DECODE_SW = 1;
    public static final int DECODE_MHW = 2;
    public static final int DECODE_MHW_AUTO = 3;

    /**
     * Last subtitle settings given, used to skip repeats; onPrePared hands those changed from
     * these defaults to each new engine. Marked volatile because they may be read from other
     * threads.
     */
    private volatile boolean showSubtitle = true;
    private volatile int subtitleColor = -1;
    private volatile double subtitleFontScale = 1.0;
    private volatile int subtitleAlignMethod = -1;
    private volatile int subtitleSyncMillis = -1;

    private ProgressBar progressBar = null;
    private TextView bufferTextView = null;
    private TextView infoTextView = null;

    /**
     * Filled by getMediaInfo; every metadata getter reads it, so they need getMediaInfo to have
     * run first.
     */
    private CBMetaData mediaMetaData = null;
    /**
     * Created only by the width/height/colorFormat constructor; null on every other instance.
     */
    private CyberPlayerCore corePlayer = null;
    /**
     * Chooses between the engine and the metadata path in getDuration, getVideoWidth and
     * getVideoHeight, and gates every metadata getter.
     */
    public boolean isGetMediaInfo = false;
    /**
     * Each listener is replaced by its setter; null turns that callback off.
     */
    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;
    private OnErrorListener errorListener = null;
    private OnInfoListener infoListener = null;
    private OnPlayingBufferCacheListener playingBufferCacheListener = null;
    private OnNetworkSpeedListener networkSpeedListener = null;
    private OnSeekCompleteListener seekCompleteListener = null;
    private OnCompletionWithParamListener completionWithParamListener = null;
    /**
     * Codes a caller may compare with the values passed to OnErrorListener; this class forwards
     * error codes without branching on them.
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
     * A Handler built without a looper binds to the looper of the thread constructing the view, so
     * every case below runs there in posting order.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 goes straight to the controller as its progress value.
                case MSG_SEEK_UPDATE: {
                    setProgressPosition(msg.arg1);
                    break;
                }
                // Only acts while idle. An engine from an earlier start() that still waits for
                // its surface is released before another one replaces it.
                case MSG_SETDATASOURCE: {
                    if (playStatus == PlayerEngine.PlayStatus.PLAYER_IDLE) {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = new PlayerEngine(context, accessKey, secretKey,
                                videoPath, handler);
                        mediaPlayer.setPlayerListener(BVideoView.this);
                        mediaPlayer.setP2pEnabled(enableP2p);
                        mediaPlayer.setDecodeMode(decodeMode);

                        // Network and stream sources show the spinner while preparing; the
                        // PREPARED branch of MSG_STATE hides it again.
                        if (PlayerEngine.isNetworkSource(videoPath) || PlayerEngine.isStreamSource(videoPath)) {
                            if (cacheInfoEnabled) {
                                setProgressVisible(true);
                            }
                        }
                        // Taken before a new view may be created below, so a freshly made view
                        // never counts as live; its own surfaceCreated callback then opens
                        // DECODE_HW playback.
                        boolean surfaceLive = surfaceView != null && !surfaceReleased;
                        if (surfaceView == null) {
                            surfaceView = new CyberPlayerSurface(context);
                            surfaceView.getHolder().addCallback(BVideoView.this);
                            surfaceContainer.removeAllViews();
                            surfaceContainer.addView(surfaceView, new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                            // Puts the video surface in the media-overlay layer each time a new
                            // view is made; surfaceCreated repeats it for the current view.
                            surfaceView.setZOrderMediaOverlay(true);
                            android.util.Log.d("CyberPlayerVideoView", "mMediaSurface setZOrderMediaOverlay");
                        }
                        // Software and MHW modes open the video as soon as the surface view
                        // exists. DECODE_HW waits for surfaceCreated, which opens it while still
                        // idle; a kept surface that is still live gets none, so it opens here.
                        if (decodeMode == DECODE_SW || decodeMode == DECODE_MHW
                                || decodeMode == DECODE_MHW_AUTO || surfaceLive) {
                            mediaPlayer.setVideoScalingMode(scalingMode);
                            mediaPlayer.openVideo(videoPath, surfaceView);
                        }

                        // Resets any subtitle manager to time zero for the new playback.
                        seekSubtitle(0);
                    }
                    break;
                }
                // Acts on the playStatus field rather than msg.obj, so a burst of status messages
                // all apply the latest status.
                case MSG_STATE: {
                    if (handler == null) {
                        break;
                    }
                    // Idle ends a playback: indicators are hidden, the surface view is dropped
                    // unless retainLastFrame keeps the last frame on screen, ticks stop and the
                    // engine is released so the next start builds a fresh one.
                    if (playStatus == PlayerEngine.PlayStatus.PLAYER_IDLE) {
                        setProgressVisible(false);
                        setBufferTextVisible(false);
                        if (!retainLastFrame) {
                            surfaceContainer.removeAllViews();
                            surfaceView = null;
                        }
                        handler.removeMessages(MSG_UPDATE_UI);
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    } else if (playStatus == PlayerEngine.PlayStatus.PLAYER_PREPARED) {
                        if (PlayerEngine.isNetworkSource(videoPath) || PlayerEngine.isStreamSource(videoPath)) {
                            setProgressVisible(false);
                        }
                        // Removing pending ticks before posting keeps a single MSG_UPDATE_UI chain
                        // running.
                        handler.removeMessages(MSG_UPDATE_UI);
                        handler.sendEmptyMessage(MSG_UPDATE_UI);
                    }

                    // The controller receives every status change, idle included.
                    if (mediaController != null) {
                        mediaController.UpdateUI(playStatus);
                    }
                    break;
                }
                case MSG_CACHESTATUS:
                    if (cacheInfoEnabled) {
                        // Only CACHE_START shows the spinner and buffer text; every other cache
                        // status hides both.
                        boolean showWaitIcon = ((PlayerEngine.CacheStatus) msg.obj) == PlayerEngine.CacheStatus.CACHE_START;
                        setProgressVisible(showWaitIcon);
                        setBufferTextVisible(showWaitIcon);
                    } else {
                        setProgressVisible(false);
                        setBufferTextVisible(false);
                    }
                    break;
                case MSG_CACHE_PERCENT:
                    // The percent comes from onPlayingBufferCache, which posts this message.
                    setBufferText("Caching: " + msg.arg1 + "%");
                    break;
                case MSG_BUFFER_POS:
                    // arg1 is a percentage of duration: 25 with a duration of 200 gives 50, and
                    // setCacheProgress then passes 60 to the controller.
                    int bufferPos = (int) (msg.arg1 / 100.0 * duration);
                    if (duration != 0) {
                        setCacheProgress(bufferPos);
                    }
                    break;
                // A self-posting tick every updateInterval ms; the chain stops, with no repost,
                // when the engine or controller is null or the user drags the seek bar, and
                // PREPARED or onSeekCompleted starts it again.
                case MSG_UPDATE_UI:
                    if (handler == null) {
                        break;
                    }
                    if (mediaPlayer == null || mediaController == null
                            || mediaController.getIsDragging()) {
                        break;
                    }
                    if (mediaPlayer.isPlaying()) {
                        // While the controller is hidden its counter stays at 0 and the progress
                        // is not updated, but the tick keeps running.
                        if (mediaController.getVisibility() != View.VISIBLE) {
                            hideCounter = 0;
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, updateInterval);
                            break;
                        }
                        hideCounter++;
                        if (mediaController.getVisibility() == View.VISIBLE && hideCounter > hideDelay) {
                            mediaController.hide();
                            hideCounter = 0;
                        }
                        int position = (int) mediaPlayer.getCurrentPosition();
                        setProgressPosition(position);

                        // Duration is re-read on every tick so the controller's maximum follows
                        // the engine as it changes.
                        duration = (int) mediaPlayer.getDuration();
                        mediaController.setMax(duration);

                        if (duration != 0) {
                            setProgressPosition(position);
                        }
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, updateInterval);
                    } else {
                        // The postfix compare reads the old value and only counts while visible:
                        // from 0, the check first passes at 31 > 30 on the 32nd visible paused
                        // tick.
                        if (mediaController.getVisibility() == View.VISIBLE && hideCounter++ > hideDelay) {
                            hideCounter = 0;
                            mediaController.hide();
                        }
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, updateInterval);
                    }
                    break;
                // Posted by onCompletion so subtitle release runs on the handler thread.
                case MSG_SUBTITLE_RELEASE:
                    if (subtitleManager != null) {
                        subtitleManager.releaseSubtitle();
                    }
                    break;
                // Rebuilds the view when the surface is alive but the view was dropped, on API
                // below 16 or software decode; isPlaying() is true only with an engine, so
                // mediaPlayer is non-null at setSurface.
                case MSG_RESET:
                    if (!surfaceReleased && surfaceView == null
                            && (Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)
                            && isPlaying()) {
                        surfaceContainer.removeAllViews();
                        surfaceView = new CyberPlayerSurface(context);
                        surfaceView.getHolder().addCallback(BVideoView.this);
                        surfaceContainer.addView(surfaceView, new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                        mediaPlayer.setSurface(surfaceView);
                    }
                    break;
                // Posted by stopPlayback; removes the old surface view from the container while
                // its surface still exists.
                case MSG_ADAPTHW:
                    if (!surfaceReleased) {
                        surfaceContainer.removeAllViews();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
    /**
     * Set only through setVideoScalingMode and handed to the engine before each openVideo.
     */
    private int scalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
    /**
     * When true, idle and stopPlayback keep the surface view and its last frame; surfaceDestroyed
     * and onError reset it to false, so it has to be set again for each surface.
     */
    private boolean retainLastFrame = false;
    private ResourceLookup resourceLookup;
    private String packageName;

    private BMediaController mediaController;

    public interface OnPreparedListener {
        public void onPrepared();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public interface OnCompletionListener {
        public void onCompletion();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public interface OnErrorListener {
        boolean onError(int errCode, int extra);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public interface OnPlayingBufferCacheListener {
        void onPlayingBufferCache(int percent);
    }

    public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener listener) {
        playingBufferCacheListener = listener;
    }

    public interface OnNetworkSpeedListener {
        void onNetworkSpeedUpdate(int speedKB);
    }

    public void setOnNetworkSpeedListener(OnNetworkSpeedListener listener) {
        networkSpeedListener = listener;
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public interface OnCompletionWithParamListener {
        void OnCompletionWithParam(int param);
    }

    public void setOnCompletionWithParamListener(OnCompletionWithParamListener listener) {
        completionWithParamListener = listener;
    }

    /**
     * Any value other than the two constants falls back to cropping: 5 gives
     * VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING.
     */
    public void setVideoScalingMode(int mode) {
        if (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT
                || mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            scalingMode = mode;
        } else {
            scalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
        }
        // While idle the mode is only stored and reaches the engine at openVideo; otherwise it
        // relies on an engine existing for any non-idle status.
        if (playStatus != PlayerEngine.PlayStatus.PLAYER_IDLE) {
            mediaPlayer.setVideoScalingMode(scalingMode);
        }
    }

    /**
     * Works asynchronously: the engine is built when MSG_SETDATASOURCE runs on the handler, after
     * any MSG_STATE already queued.
     */
    public void start() {
        if (playStatus != PlayerEngine.PlayStatus.PLAYER_IDLE) {
            return;
        }
        handler.sendEmptyMessage(MSG_SETDATASOURCE);
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Before resuming, a dropped surface view is rebuilt and handed to the engine so it has a
     * target, on API below 16 or software decode.
     */
    public void resume() {
        if (mediaPlayer != null) {
            if (surfaceView == null
                    && (Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)) {
                surfaceContainer.removeAllViews();
                surfaceView = new CyberPlayerSurface(context);
                surfaceView.getHolder().addCallback(BVideoView.this);
                surfaceContainer.addView(surfaceView, new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                mediaPlayer.setSurface(surfaceView);
            }
            mediaPlayer.resume();
        }
    }

    /**
     * The engine itself is released only when a MSG_STATE with an idle status runs; unless
     * retainLastFrame is set, the surface view is dropped and, if the surface is still alive,
     * MSG_ADAPTHW removes it from the layout.
     */
    public void stopPlayback() {
        lastPosition = 0.0;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (!retainLastFrame) {
            surfaceView = null;
            if (!surfaceReleased && handler != null) {
                handler.sendEmptyMessage(MSG_ADAPTHW);
            }
        }
    }

    /**
     * While idle the target is stored for onPrePared; otherwise pending ticks are removed so
     * progress does not update during the seek, and onSeekCompleted restarts them.
     */
    public void seekTo(double second) {
        if (playStatus == PlayerEngine.PlayStatus.PLAYER_IDLE) {
            pendingSeekSecond = second;
        } else {
            if (mediaPlayer != null) {
                handler.removeMessages(MSG_UPDATE_UI);
                mediaPlayer.seekTo(second);
            }
        }
        // Subtitles move in both cases, in milliseconds truncated: 12.5 seconds gives 12500.
        seekSubtitle((int) (second * 1000));
    }

    /**
     * The metadata path turns microseconds into whole seconds by truncating: 90,500,000 gives 90.
     */
    public int getDuration() {
        int time = 0;
        if (!isGetMediaInfo) {
            if (mediaPlayer != null)
                time = (int) mediaPlayer.getDuration();
        } else {
            if (corePlayer != null)
                time = mediaMetaData.getDurationUs() / 1000000;
        }
        return time;
    }

    public int getDuration(int mode) {
        int videoduration = 0;
        if (mediaPlayer != null) {
            videoduration = (int) mediaPlayer.getDuration(mode);
        }
        return videoduration;
    }

    public String getNativeVersion() {
        String version = null;
        if (mediaPlayer != null) {
            version = mediaPlayer.getNativeVersion();
        }
        return version;
    }

    public int getCurrentPosition() {
        int position = 0;
        if (mediaPlayer != null) {
            position = (int) mediaPlayer.getCurrentPosition();
        }
        return position;
    }

    /**
     * The engine position is multiplied by 1000 and then truncated, e.g. 3.2567 gives 3256.
     */
    public long getCurrentPositionInMsec() {
        long position = 0;
        if (mediaPlayer != null) {
            position = (long) (mediaPlayer.getCurrentPosition() * 1000);
        }
        return position;
    }

    public String getCurrentPlayingUrl() {
        String url = null;
        if (mediaPlayer != null) {
            url = mediaPlayer.getCurrentPlayingUrl();
        }
        return url;
    }

    private void setProgressPosition(int msec) {
        if (mediaController != null) {
            mediaController.setProgress(msec);
        }
    }

    private void setCacheProgress(int msec) {
        if (mediaController != null) {
            mediaController.setCache(msec + 10);
        }
    }

    /**
     * Every touch on this view or its children resets the auto-hide counter before normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideCounter = 0;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * ACTION_DOWN toggles the controller; returning false leaves the gesture unconsumed, so this
     * view gets no later events of that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaController != null) {
                if (mediaController.getVisibility() == View.VISIBLE) {
                    mediaController.hide();
                } else {
                    mediaController.show();
                }
            }
        }
        super.onTouchEvent(event);
        return false;
    }

    /**
     * Same rebuild condition as MSG_RESET, checked again there when the message runs.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!surfaceReleased && surfaceView == null
                && (Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW) && handler != null) {
            handler.sendEmptyMessage(MSG_RESET);
        }
    }

    /**
     * surfaceReleased is cleared first so the checks below and in posted messages see a live
     * surface.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReleased = false;
        // The DECODE_HW half of MSG_SETDATASOURCE: the engine created while idle opens its video
        // once the surface exists.
        if (playStatus == PlayerEngine.PlayStatus.PLAYER_IDLE && decodeMode == DECODE_HW) {
            if (mediaPlayer != null) {
                mediaPlayer.setVideoScalingMode(scalingMode);
                mediaPlayer.openVideo(videoPath, surfaceView);
            }
        }
        if (surfaceView != null) {
            surfaceView.setZOrderMediaOverlay(true);
        }

        if (!surfaceReleased && surfaceView == null && (Build.VERSION.SDK_INT < 16 || decodeMode == DECODE_SW)
                && handler != null) {
            handler.sendEmptyMessage(MSG_RESET);
        }
    }

    /**
     * Marks the surface gone, turns off last-frame retention here and in CyberPlayer, and keeps
     * the engine position.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReleased = true;
        retainLastFrame = false;
        CyberPlayer.setRetainLastFrame(false);
        if (mediaPlayer != null) {
            lastPosition = mediaPlayer.getCurrentPosition();
        }
        if (Build.VERSION.SDK_INT >= 16 && decodeMode == DECODE_SW) {
        }
    }

    /**
     * Status is stored on the calling thread before posting, so getters and start see it at once
     * while view changes wait for handler.
     */
    public void onPlayStatusChanged(PlayerEngine.PlayStatus status, int cbData, int hwError) {
        playStatus = status;
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_STATE;
            msg.obj = status;
            handler.sendMessage(msg);
        }
    }

    public void onCacheStatusChanged(PlayerEngine.CacheStatus status) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_CACHESTATUS;
            msg.obj = status;
            handler.sendMessage(msg);
        }
    }

    public void onCachingUpdate(int percent) {

    }

    /**
     * Posts the percentage for the buffer text and also calls the listener directly on the
     * engine's thread.
     */
    public void onPlayingBufferCache(int percent) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_CACHE_PERCENT;
            msg.arg1 = percent;
            handler.sendMessage(msg);
        }
        if (playingBufferCacheListener != null) {
            playingBufferCacheListener.onPlayingBufferCache(percent);
        }
    }

    public void onNetworkSpeedUpdate(int iSpeedKBps) {
        if (networkSpeedListener != null) {
            networkSpeedListener.onNetworkSpeedUpdate(iSpeedKBps);
        }
    }

    /**
     * Normal-mode constructors take the package name from the context and leave native paths at
     * their defaults.
     */
    public BVideoView(Context context) {
        super(context);
        this.context = context;
        packageName = context.getPackageName();
        initViews();
        ModeReporter.report(jarAndSoModeTag);
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        packageName = context.getPackageName();
        initViews();
        ModeReporter.report(jarAndSoModeTag);
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        packageName = context.getPackageName();
        initViews();
        ModeReporter.report(jarAndSoModeTag);
    }

    /**
     * reflect mode
     */

    public BVideoView(Context context, String packageName) {
        super(context);
        this.context = context;
        this.packageName = packageName;
        initViews();
        // Reflect mode derives native library and files paths from the given package name.
        setNativePaths();
        ModeReporter.report(reflectModeTag);
    }

    public BVideoView(Context context, AttributeSet attrs, String packageName) {
        super(context, attrs);
        this.context = context;
        this.packageName = packageName;
        initViews();
        setNativePaths();
        ModeReporter.report(reflectModeTag);
    }

    public BVideoView(Context context, AttributeSet attrs, int defStyle, String packageName) {
        super(context, attrs, defStyle);
        this.context = context;
        this.packageName = packageName;
        initViews();
        setNativePaths();
        ModeReporter.report(reflectModeTag);
    }

    /**
     * Metadata-only constructor: no layout is built and nothing is reported; if the native library
     * failed to load, only an error is logged and no output format is set.
     */
    public BVideoView(Context context, int width, int height, int colorFormat) {
        super(context);
        this.context = context;
        packageName = context.getPackageName();

        // Building an instance this way switches it to the metadata path for getDuration,
        // getVideoWidth, getVideoHeight and the info getters.
        isGetMediaInfo = true;
        corePlayer = new CyberPlayerCore(context);
        corePlayer.initialize();
        if (CyberPlayerCore.nativeLibLoadFailed) {
            Log.e("CyberPlayerVideoView",
                    "BVideoView MEDIA_ERROR_NATIVELIB_LOAD");
        } else {
            // colorFormat is remapped before use: 2 becomes 1 and anything above 3 becomes 3, so 7
            // gives 3; other values pass unchanged.
            if (colorFormat == 2) {
                colorFormat = 1;
            }
            if (colorFormat > 3) {
                colorFormat = 3;
            }
            corePlayer.setOutputFormat(width, height, colorFormat);
        }
    }

    /**
     * Static, so the keys apply to engines created afterwards by any instance.
     */
    public static void setAKSK(String ak, String sk) {
        accessKey = ak;
        secretKey = sk;
    }

    public static void setAK(String ak) {
        accessKey = ak;
    }

    public static void setNativeLibsDirectory(String path) {
        CyberPlayer.setNativeLlibsDirectory(path);
    }

    public static void setNativeLibsFileName(String playerLibsFileName, String decoderLibsFileName) {
        CyberPlayer.setNativeLibsFileName(playerLibsFileName, decoderLibsFileName);
    }

    /**
     * Takes effect at the next MSG_SETDATASOURCE, but the surface callbacks and resume read it at
     * once when deciding to rebuild the surface.
     */
    public void setDecodeMode(int decodeMode) {
        this.decodeMode = decodeMode;
    }

    /**
     * These setters forward to static CyberPlayer methods, so they are not tied to this instance.
     */
    public void setUserAgent(String userAgent) {
        CyberPlayer.setUserAgent(userAgent);
    }

    public void setParametKey(String key, String value) {
        CyberPlayer.setParametKey(key, value);
    }

    public void setCacheBufferSize(long size) {
        CyberPlayer.setNativeBufferSize(size);
    }

    public void setCustomHttpHeader(String entity) {
        CyberPlayer.setCustomHttpHeader(entity);
    }

    /**
     * Derived from the current videoPath, whatever start last used or setVideoPath last set.
     */
    public String GetMediaId() {
        return MediaUtils.getMediaId(videoPath);
    }

    public void setP2pCachePath(String path) {
        CyberPlayer.setP2pCachePath(path);
    }

    /**
     * Changes the CyberPlayer and PlayerEngine-wide settings; the per-instance enableP2p field
     * handed to each engine is separate.
     */
    public void setEnableP2p(boolean enable) {
        CyberPlayer.setEnableP2p(enable);
        PlayerEngine.setGlobalP2pEnabled(enable);
    }

    public void setEnableDolby(boolean enable) {
        CyberPlayer.setEnableDolby(enable);
    }

    /**
     * With package name com.example.app the paths become /data/data/com.example.app/lib and
     * /data/data/com.example.app/files; nothing is set when the name is null.
     */
    private void setNativePaths() {
        if (packageName != null) {
            PlayerEngine.setLibsPath("/data/data/" + packageName + "/lib");
            PlayerEngine.setFilesPath("/data/data/" + packageName + "/files");
        }
    }

    private void initViews() {
        createLayout();
    }

    /**
     * Children are added bottom to top: the surface container, then a vertically centered status
     * layer with the spinner and buffer text, then the full-size subtitle view drawn over both.
     */
    private void createLayout() {
        Context context = getContext();
        RelativeLayout rootContainer = new RelativeLayout(context);
        addView(rootContainer, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        surfaceContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rootContainer.addView(surfaceContainer, videoParams);

        RelativeLayout statusContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rootContainer.addView(statusContainer, statusParams);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(context);
        progressBar.setMax(100);
        progressBar.setProgress(10);
        progressBar.setSecondaryProgress(100);

        progressBar.setVisibility(View.GONE);

        statusContainer.addView(progressBar, progressParams);

        RelativeLayout.LayoutParams bufferTextParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bufferTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bufferTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bufferTextView = new TextView(context);
        bufferTextView.setTextColor(Color.WHITE);
        bufferTextView.setVisibility(View.GONE);
        bufferTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusContainer.addView(bufferTextView, bufferTextParams);

        subtitleView = new SubtitleView(context);
        RelativeLayout.LayoutParams subtitleViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootContainer.addView(subtitleView, subtitleViewParams);
    }

    private void setBufferText(String text) {
        bufferTextView.setText(text);
    }

    /**
     * Only switches between GONE and VISIBLE, so a bar set INVISIBLE elsewhere is left unchanged.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void setBufferTextVisible(boolean visible) {
        if (visible) {
            if (bufferTextView.getVisibility() == View.GONE) {
                bufferTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (bufferTextView.getVisibility() == View.VISIBLE) {
                bufferTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setLogLevel(int log) {
        CyberPlayer.setLogLevel(log);
    }

    /**
     * Stored here and in CyberPlayer; surfaceDestroyed and onError clear it again.
     */
    public void setRetainLastFrame(boolean retain) {
        retainLastFrame = retain;
        CyberPlayer.setRetainLastFrame(retain);
    }

    /**
     * Read when MSG_SETDATASOURCE runs, and for DECODE_HW again when surfaceCreated opens the
     * video.
     */
    public void setVideoPath(String path) {
        videoPath = path;
    }

    /**
     * Applies to the next cache status message and the next start.
     */
    public void showCacheInfo(boolean show) {
        cacheInfoEnabled = show;
    }

    public Bitmap takeSnapshot() {
        Bitmap bitmap = null;
        if (mediaPlayer != null) {
            bitmap = mediaPlayer.takeSnapshot();
        }
        return bitmap;
    }

    /**
     * Metadata getters return null or 0 outside metadata mode; in that mode they read
     * mediaMetaData, so getMediaInfo must have run.
     */
    public String getExtension() {
        String extension = null;
        if (isGetMediaInfo)
            extension = mediaMetaData.getExtension();
        return extension;
    }

    public String getLongName() {
        String longName = null;
        if (isGetMediaInfo)
            longName = mediaMetaData.getLongName();
        return longName;
    }

    public String getAcodecName() {
        String acodecName = null;
        if (isGetMediaInfo)
            acodecName = mediaMetaData.getAcodecName();
        return acodecName;
    }

    public String getVcodecName() {
        String vcodecName = null;
        if (isGetMediaInfo)
            vcodecName = mediaMetaData.getVcodecName();
        return vcodecName;
    }

    public int getTotBitRateKb() {
        int TotBitrate = 0;
        if (isGetMediaInfo)
            TotBitrate = mediaMetaData.getTotBitRateKb();
        return TotBitrate;
    }

    public int getFileSizeKb() {
        int fileSizeKb = 0;
        if (isGetMediaInfo)
            fileSizeKb = mediaMetaData.getFileSizeKb();
        return fileSizeKb;
    }

    public int getDurationUs() {
        int UsDuration = 0;
        if (isGetMediaInfo)
            UsDuration = mediaMetaData.getDurationUs();
        return UsDuration;
    }

    public String getTitle() {
        String title = null;
        if (isGetMediaInfo)
            title = mediaMetaData.getTitle();
        return title;
    }

    public int getVBitRateKb() {
        int vBitRateKb = 0;
        if (isGetMediaInfo)
            vBitRateKb = mediaMetaData.getVBitRateKb();
        return vBitRateKb;
    }

    public float getFrameRate() {
        float framerate = (float) 0.0;
        if (isGetMediaInfo)
            framerate = mediaMetaData.getFrameRate();
        return framerate;
    }

    public int getSampleRate() {
        int samplerate = 0;
        if (isGetMediaInfo)
            samplerate = mediaMetaData.getSampleRate();
        return samplerate;
    }

    public int getChannels() {
        int channels = 0;
        if (isGetMediaInfo)
            channels = mediaMetaData.getChannels();
        return channels;
    }

    public int getABitRateKb() {
        int ABitRateKb = 0;
        if (isGetMediaInfo)
            ABitRateKb = mediaMetaData.getABitRateKb();
        return ABitRateKb;
    }

    /**
     * Reads corePlayer directly, which only the metadata constructor creates.
     */
    public ByteBuffer getBytebuffer() {
        return corePlayer.outputBuffer;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (isGetMediaInfo)
            bitmap = mediaMetaData.getBitmap();
        return bitmap;
    }

    /**
     * Engine size in playback mode, metadata size once the metadata constructor and getMediaInfo
     * have run.
     */
    public int getVideoWidth() {
        int width = 0;
        if (!isGetMediaInfo) {
            if (mediaPlayer != null)
                width = mediaPlayer.getVideoWidth();
        } else {
            if (corePlayer != null) {
                width = mediaMetaData.getWidth();
            }
        }
        return width;
    }

    public int getVideoHeight() {
        int height = 0;
        if (!isGetMediaInfo) {
            if (mediaPlayer != null)
                height = mediaPlayer.getVideoHeight();
        } else {
            if (corePlayer != null) {
                height = mediaMetaData.getHeight();
            }
        }
        return height;
    }

    /**
     * Returns MEDIA_ERROR_EIO outside metadata mode or without a core player; otherwise stores the
     * file's metadata for the getters and returns 0.
     */
    public int getMediaInfo(String filePath) {
        if (!isGetMediaInfo) {
            return MEDIA_ERROR_EIO;
        }
        isGetMediaInfo = true;
        int result = 0;
        if (corePlayer != null) {
            mediaMetaData = corePlayer.getMediaInfo(filePath);
            result = 0;
        } else {
            return MEDIA_ERROR_EIO;
        }
        return result;
    }

    // destroy current thumbnail
    public void destroyThumbnail() {
        if (corePlayer != null) {
            corePlayer.destroyThumbnail();
        }
    }

    // set external subtitle file to load
    public int setExtSubtitleFile(String extSubtitleFile) {
        // Returns -2 for a null path and otherwise 0, storing the path in CyberPlayer's static
        // setting.
        if (extSubtitleFile == null) {
            android.util.Log.w("CyberPlayerVideoView",
                    "setExtSubtitleFile subFilePath==null\n");
            return -2;
        }
        CyberPlayer.setExtSubtitleFile(extSubtitleFile);
        return 0;
    }

    // open external subtitle file
    public int openExtSubFile(String subFilePath) {
        if (subFilePath == null) {
            android.util.Log.w("CyberPlayerVideoView",
                    "openExtSubFile subFilePath==null\n");
            return -2;
        }
        // -1 means no engine; otherwise the engine's own result is returned.
        int ret = -1;
        if (mediaPlayer != null) {
            ret = mediaPlayer.openExtSubFile(subFilePath);
        }
        return ret;
    }

    // set subtitle show or not
    public void setIsShowSubtitle(boolean show) {
        // Forwards only when the value changes, and a repeat just logs a warning. Without an
        // engine the value is kept, and onPrePared hands it to the next one.
        if (showSubtitle != show) {
            showSubtitle = show;
            if (showSubtitle && mediaPlayer != null) {
                mediaPlayer.setShowSubtitle(1);
            } else if (mediaPlayer != null) {
                mediaPlayer.setShowSubtitle(0);
            }
        } else {
            android.util.Log
                    .w("CyberPlayerVideoView",
                            "setIsShowSubtitle error: new visibility is same as older!\n");
        }
    }

    // set subtitle color
    public void setSubtitleColor(int iColor) {
        if (subtitleColor != iColor) {
            subtitleColor = iColor;
            if (mediaPlayer != null)
                mediaPlayer.setSubtitleColor(iColor);
        } else {
            android.util.Log
                    .w("CyberPlayerVideoView",
                            "setSubtitleColor error! Because the new color is same as the older.\n");
        }
    }

    // set subtitle font scale
    public void setSubtitleFontScale(double fontScale) {
        // A scale below 0.1 only warns and is still applied; the engine gets tenths truncated to
        // int, so 1.5 sends 15 and 0.05 sends 0.
        if (fontScale < 0.1) {
            android.util.Log
                    .w("CyberPlayerVideoView",
                            "setSubtitleFontScale error! Because the new FontScale is too small.\n");
        }
        int iFontScale = (int) (10 * fontScale);
        // The change check compares the double, so 1.51 after 1.5 is forwarded though both send
        // 15.
        if (subtitleFontScale != fontScale) {
            subtitleFontScale = fontScale;
            if (mediaPlayer != null)
                mediaPlayer.setSubtitleFontScale(iFontScale);
        } else {
            android.util.Log
                    .w("CyberPlayerVideoView",
                            "setSubtitleFontScale error! Because the new FontScale is same as the older.\n");
        }
    }

    // set subtitle position method
    public void setSubtitleAlignMethod(int iAlignMethod) {
        android.util.Log.w("CyberPlayerVideoView",
                "setSubtitleAlignMethod iAlignMethod=" + iAlignMethod);
        // Every call logs its value first; like the other subtitle setters, a repeat only warns.
        if (subtitleAlignMethod != iAlignMethod) {
            subtitleAlignMethod = iAlignMethod;
            if (mediaPlayer != null)
                mediaPlayer.setSubtitleAlignMethod(iAlignMethod);
        } else {
            android.util.Log
                    .w("CyberPlayerVideoView",
                            "setSubtitlePos error! Because the new position is same as the older.\n");
        }
    }

    // set subtitle display delay millisecond
    public void manualSyncSubtitle(int syncMillis) {
        // Starts at -1, so passing -1 first is treated as unchanged. Without an engine the value
        // is kept for the next one.
        if (subtitleSyncMillis != syncMillis) {
            subtitleSyncMillis = syncMillis;
            if (mediaPlayer != null)
                mediaPlayer.manualSyncSubtitle(syncMillis);
        } else {
            android.util.Log
                    .w("CyberPlayerVideoView",
                            "setSubtitlePos error! Because the new position is same as the older.\n");
        }
    }

    /**
     * Restarts the UI tick that seekTo stopped, one interval later, then tells the listener.
     */
    public void onSeekCompleted() {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, updateInterval);
        }
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();
        }
    }

    /**
     * Clears retainLastFrame and the surface view so the next idle or reset path rebuilds the
     * surface; with a listener its answer is returned at once, and the subtitle manager is
     * released only when none is set.
     */
    public boolean onError(int errCode, int extra) {
        retainLastFrame = false;
        surfaceView = null;
        if (errorListener != null) {
            return errorListener.onError(errCode, extra);
        }
        if (subtitleManager != null) {
            subtitleManager.releaseSubtitle();
        }
        return false;
    }

    /**
     * Binds only a controller not already tied to a view, and pushes the current status so its UI
     * matches; null detaches it and the tick chain then stops.
     */
    public void setMediaController(BMediaController controller) {
        mediaController = controller;
        if (mediaController != null && !mediaController.hasVideoView()) {
            mediaController.setMediaPlayerControl(this);
            mediaController.UpdateUI(playStatus);
        }
    }

    public void onClick(View view) {
        if (view.getId() == resourceLookup.getId("baiduvideoview")) {
        }
    }

    /**
     * False without an engine, which lets MSG_RESET rely on an engine when this is true.
     */
    public boolean isPlaying() {
        boolean playing = false;
        if (mediaPlayer != null) {
            playing = mediaPlayer.isPlaying();
        }
        return playing;
    }

    /**
     * Calls the engine without a null check, relying on it to exist when it reports preparation; a
     * pending seek is applied before the subtitle settings.
     */
    public void onPrePared() {
        if (pendingSeekSecond > 0.0) {
            mediaPlayer.seekTo(pendingSeekSecond);
            pendingSeekSecond = 0.0;
        }
        // The engine takes subtitle settings only while it plays, so those changed from their
        // defaults before now (before start or during preparation) are handed on here.
        if (!showSubtitle)
            mediaPlayer.setShowSubtitle(0);
        if (subtitleColor != -1)
            mediaPlayer.setSubtitleColor(subtitleColor);
        if (subtitleFontScale != 1.0)
            mediaPlayer.setSubtitleFontScale((int) (10 * subtitleFontScale));
        if (subtitleAlignMethod != -1)
            mediaPlayer.setSubtitleAlignMethod(subtitleAlignMethod);
        if (subtitleSyncMillis != -1)
            mediaPlayer.manualSyncSubtitle(subtitleSyncMillis);
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    /**
     * The listener runs directly on the engine's thread, while the subtitle release is posted to
     * the handler.
     */
    public void onCompletion() {
        if (completionListener != null) {
            completionListener.onCompletion();
        }
        handler.sendEmptyMessage(MSG_SUBTITLE_RELEASE);
    }

    public void OnCompletionWithParam(int param) {
        if (completionWithParamListener != null) {
            completionWithParamListener.OnCompletionWithParam(param);
        }
    }

    public void onInfo(int what, int extra) {
        if (infoListener != null) {
            infoListener.onInfo(what, extra);
        }
    }

    /**
     * Created once on first call; later calls return the same manager and ignore the errorCallback
     * given.
     */
    public SubtitleManager getSubtitlePlayManger(SubtitleErrorCallback errorCallback) {
        if (subtitleManager == null) {
            subtitleManager = new SubtitleManager(context, this, subtitleView,
                    errorCallback);
        }
        return subtitleManager;
    }

    /**
     * No-op until a subtitle manager has been requested.
     */
    private void seekSubtitle(int timeMillis) {
        if (subtitleManager != null) {
            subtitleManager.seekTo(timeMillis);
        }
    }

}
