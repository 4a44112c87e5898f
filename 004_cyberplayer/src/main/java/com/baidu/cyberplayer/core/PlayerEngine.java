/*
 * Adapts one native CyberPlayer to a single PlayerEventListener. The engine registers itself as
 * the player's callback listener, keeps its own three-value state, and forwards events with that
 * state attached. Callers set the static directories first, then construct the engine, then call
 * startPlay or setSurface plus setDataSource. Preparation runs asynchronously, and onPrepared
 * starts playback by itself. Playback controls and position or duration queries mostly act only in
 * PREPARED and otherwise do nothing or return 0. After release, every call that needs the player
 * is skipped.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.IOException;

/**
 * Wraps one CyberPlayer and reports its callbacks to a single PlayerEventListener. State moves
 * IDLE to INIT in setDataSource, to PREPARED in onPrepared, and back to IDLE on error or
 * completion.
 */
class PlayerEngine implements
        CyberPlayer.OnBufferingUpdateListener,
        CyberPlayer.OnCompletionListener,
        CyberPlayer.OnErrorListener,
        CyberPlayer.OnInfoListener,
        CyberPlayer.OnPlayingBufferCacheListener,
        CyberPlayer.OnPreparedListener,
        CyberPlayer.OnSeekCompleteListener,
        CyberPlayer.OnCompletionWithParamListener, CyberPlayer.OnNetworkSpeedListener {
    /**
     * Only one listener is held, so setting another replaces it. A null listener silences all
     * forwarded callbacks, because each forwarding method checks it first.
     */
    private PlayerEventListener listener = null;
    private CyberPlayer player = null;
    private String dataSource = null;
    /**
     * This state is tracked by this class, not read from the player. setDataSource, onPrepared,
     * onError and onCompletion are its only writers, and it gates most controls.
     */
    private PlayerStatus state = PlayerStatus.PLAYER_IDLE;
    /**
     * The default matches the fallback in setVideoScalingMode, and the value is pushed to the
     * player on each setDataSource.
     */
    private int scalingMode = 2;
    private int retryCount = 5;
    private boolean stopRequested = false;
    private boolean keepScreenOn = false;
    private Context context;
    private Handler handler;
    private static String TAG = "PlayerEngine";
    /**
     * These are static, so they apply to every engine constructed afterwards. The constructor
     * reads them, so setCacheDir and setTempDir must run before construction to have any effect.
     */
    private static String cacheDir = null;
    private static String tempDir = null;
    private static boolean p2pEnabled = false;
    private boolean fastStartEnabled = false;

    public static enum PlayerStatus {
        PLAYER_IDLE, PLAYER_INIT, PLAYER_PREPARED,
    }

    public static enum CacheStatus {
        CACHE_START, CACHE_END,
    }

    /**
     * onPlayStatusChanged carries real video dimensions only for PREPARED; INIT and IDLE are
     * reported as 0 by 0.
     */
    public interface PlayerEventListener {
        void onPlayStatusChanged(PlayerStatus newState, int videoWidth, int videoHeight);

        void onCacheStatusChanged(CacheStatus status);

        void onPlayingBufferCache(int percent);

        void onCachingUpdate(int percent);

        void onSeekCompleted();

        boolean onError(int framework_err, int impl_err);

        void onPrePared();

        void onInfo(int what, int extra);

        void onCompletion();

        void onCompletionWithParam(int param);

        void onNetworkSpeedUpdate(int speed);
    }

    public void setDecodeMode(int mode) {
        if (null == player) {
            return;
        }
        player.setDecodeMode(mode);
    }

    public void setVideoScalingMode(int scalingMode) {
        // Only modes 1 and 2 are accepted; anything else falls back to 2
        if (scalingMode != 1 && scalingMode != 2) {
            this.scalingMode = 2;
        } else {
            this.scalingMode = scalingMode;
        }
        // While IDLE the mode is only stored, and setDataSource applies it after its reset, so the
        // choice is kept.
        if (PlayerStatus.PLAYER_IDLE != state && player != null) {
            player.setVideoScalingMode(this.scalingMode);
        }
    }

    public void setLooping(boolean loop) {
        if (player != null) {
            player.setAutoVideoCloudTranscoding(loop);
        }
    }

    public static boolean isNetworkPath(String strUrl) {
        if (null == strUrl) {
            return false;
        } else if (!strUrl.startsWith("http://") && !strUrl.startsWith("https://") &&
                 !strUrl.startsWith("rtsp://") && !strUrl.startsWith("rtmp://")) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isStreamingPath(String strUrl) {
        if (null == strUrl) {
            return false;
        } else if (strUrl.startsWith("p2p://")) {
            return true;
        }
        return false;
    }

    public PlayerEngine(Context context, String ak, String sk, String cybloadUrl,
            Handler handler) {
        // Keys and paths are pushed to CyberPlayer statically before the instance is created.
        CyberPlayer.setBAEKey(ak, sk);
        if (null != cacheDir) {
            CyberPlayer.setNativeFilesDirectory(cacheDir);
        }
        if (null != tempDir) {
            CyberPlayer.setNativeLlibsDirectory(tempDir);
        }

        // The player exists from construction onward, and only release ever clears it.
        player = new CyberPlayer(context);
        this.context = context;
        this.handler = handler;
    }

    public static void setCacheDir(String cacheDir) {
        PlayerEngine.cacheDir = cacheDir;
    }

    public static void setTempDir(String tempDir) {
        PlayerEngine.tempDir = tempDir;
    }

    public static void setP2pEnabled(boolean enabled) {
        p2pEnabled = enabled;
    }

    public void setFastStartEnabled(boolean enabled) {
        fastStartEnabled = enabled;
    }

    public void setEnableFastStart(int enabled) {
        // Any nonzero value enables fast start, so both 1 and -3 give true.
        setFastStartEnabled(enabled != 0);
    }

    public void setResolutionType(int type) {
        if (player != null) {
            player.selectResolutionType(type);
        }
    }

    /** Hands the surface to the player and prepares the path; playback starts once prepared. */
    public void startPlay(String path, CyberPlayerSurface surface) {
        setSurface(surface);
        setDataSource(path);
    }

    public void setSurface(CyberPlayerSurface surface) {
        if (player != null) {
            player.setDisplay(surface);
        }
    }

    public void setPlayerEventListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;

        if (player == null) {
            return;
        }
        // Reset runs before anything else for the new source. The scaling mode and every listener
        // are then set again after it, on each call.
        player.reset();
        player.setVideoScalingMode(this.scalingMode);
        player.setVideoCloudTransLevel(1074);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnCompletionWithParamListener(this);
        player.setOnNetworkSpeedListener(this);

        // Failures are only printed; the method still goes on to prepareAsync and reports INIT, so
        // a bad source surfaces later through onError or not at all.
        try {
            player.setDataSource(dataSource);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        // The buffering-progress and buffer-cache callbacks are subscribed only for network or p2p
        // sources. A local file path skips these two registrations.
        if (isNetworkPath(dataSource) || isStreamingPath(dataSource)) {
            player.setOnBufferingUpdateListener(this);
            player.setOnPlayingBufferCacheListener(this);
        }
        try {
            player.prepareAsync();
        } catch (IllegalStateException e4) {
            e4.printStackTrace();
        }
        // INIT is reported as soon as prepareAsync returns, ahead of onPrepared, with 0 by 0
        // because the video size is not yet known.
        state = PlayerStatus.PLAYER_INIT;
        if (listener != null) {
            listener.onPlayStatusChanged(state, 0, 0);
        }
    }

    /**
     * Returns 0 both before preparation finishes and after release, the same value as a position
     * at the very start.
     */
    public double getCurrentPosition() {
        if ((player != null) && (state == PlayerStatus.PLAYER_PREPARED)) {
            return player.getCurrentPositionInMsecs() / 1000;
        }
        return 0;
    }

    public double getDuration() {
        if ((player != null) && (state == PlayerStatus.PLAYER_PREPARED)) {
            return player.getDuration();
        }
        return 0;
    }

    public double getDurationByMode(int level) {
        if ((player != null) && (state == PlayerStatus.PLAYER_PREPARED)) {
            return player.getDuration(level);
        }
        return 0;
    }

    public String getNativeVersion() {
        if (player != null) {
            return player.getVersion();
        }
        return null;
    }

    public void resume() {
        if ((player != null) && (state == PlayerStatus.PLAYER_PREPARED)) {
            player.start();
        }
    }

    public void pause() {
        if ((player != null) && (state == PlayerStatus.PLAYER_PREPARED)) {
            player.pause();
        }
    }

    public void stop() {
        // Unlike pause and resume, stop also acts during INIT, so a pending preparation can be
        // stopped. The tracked state is left unchanged here.
        if ((player != null) && (state != PlayerStatus.PLAYER_IDLE)) {
            player.stop();
        }
    }

    public void seekTo(double position) {
        if ((player != null) && (state == PlayerStatus.PLAYER_PREPARED)) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        if ((player != null) && (state == PlayerStatus.PLAYER_PREPARED)) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * Clearing the reference turns later calls into no-ops, since each method checks player for
     * null before using it.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Always returns false to the player. The listener still receives every info code, including
     * 701 and 702 just after their cache event.
     */
    @Override
    public boolean onInfo(CyberPlayer mp, int what, int extra) {
        // 701: caching started, 702: caching finished
        if (what == 701) {
            if (listener != null) {
                listener.onCacheStatusChanged(CacheStatus.CACHE_START);
            }
        } else if (what == 702) {
            if (listener != null) {
                listener.onCacheStatusChanged(CacheStatus.CACHE_END);
            }
        }
        if (listener != null) {
            listener.onInfo(what, extra);
        }

        return false;
    }

    @Override
    public void onSeekComplete(CyberPlayer mp) {
        if (listener != null) {
            listener.onSeekCompleted();
        }
    }

    @Override
    public void onBufferingUpdate(CyberPlayer mp, int percent) {
        if (listener != null) {
            listener.onCachingUpdate(percent);
        }
    }

    @Override
    public void onPlayingBufferCache(CyberPlayer mp, int percent) {
        if (listener != null) {
            listener.onPlayingBufferCache(percent);
        }
    }

    /**
     * State drops to IDLE before the listener hears of the error, so PREPARED-only calls made from
     * inside the listener are already refused. The listener's boolean goes back to the player
     * unchanged, and false is returned when no listener is set.
     */
    @Override
    public boolean onError(CyberPlayer mp, int framework_err, int impl_err) {
        String msg = null;
        switch (framework_err) {
            case 1:
                msg = "error: MEDIA_ERROR_UNKNOWN.";
                break;
            case 100:
                msg = "error: MEDIA_ERROR_SERVER_DIED.";
                break;
            case 200:
                msg = "error: MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK.";
                break;
            case 301:
                msg = "error: MEDIA_ERROR_NO_INPUTFILE.";
                break;
            case 302:
                msg = "error: MEDIA_ERROR_INVALID_INPUTFILE.";
                break;
            case 303:
                msg = "error: MEDIA_ERROR_NO_SUPPORTED_CODEC.";
                break;
            case 304:
                msg = "error: MEDIA_ERROR_SET_VIDEOMODE.";
                break;
            default:
                msg = "error: MEDIA_ERROR_UNKNOWN.";
                break;
        }

        state = PlayerStatus.PLAYER_IDLE;
        if (listener != null) {
            listener.onPlayStatusChanged(state, 0, 0);
            return listener.onError(framework_err, impl_err);
        }
        return false;
    }

    /**
     * State is set before notifying, so the listener can already query duration or seek. start
     * runs after the listener returns, so playback begins without a resume call.
     */
    @Override
    public void onPrepared(CyberPlayer mp) {
        state = PlayerStatus.PLAYER_PREPARED;
        if (listener != null) {
            listener.onPlayStatusChanged(state, mp.getVideoWidth(), mp.getVideoHeight());
            listener.onPrePared();
        }
        mp.start();
    }

    @Override
    public void onCompletion(CyberPlayer mp) {
        // Back to IDLE, so pause, seekTo and the PREPARED-only queries stop acting until a new
        // setDataSource is followed by onPrepared.
        state = PlayerStatus.PLAYER_IDLE;
        if (listener != null) {
            listener.onPlayStatusChanged(state, 0, 0);
            listener.onCompletion();
        }

    }

    /**
     * Unlike getCurrentPosition, this ignores state. It returns -1, not 0, and only when the
     * player has been released.
     */
    public int getCurrentPositionInMsec() {
        if (player != null) {
            return (int) player.getCurrentPositionInMsecs();
        }
        return -1;
    }

    /**
     * Scales getDuration by 1000 and truncates, so 12.5 becomes 12500. There is no state check,
     * and -1 means the player was released.
     */
    public int getDurationMs() {
        if (player != null) {
            return (int) (player.getDuration() * 1000);
        }
        return -1;
    }

    /**
     * Forwarded as is with no state change, unlike onCompletion, which also resets the state to
     * IDLE.
     */
    @Override
    public void onCompletionWithParam(CyberPlayer mp, int param) {
        if (listener != null) {
            listener.onCompletionWithParam(param);
        }
    }

    @Override
    public void onNetworkSpeedUpdate(CyberPlayer mp, int speed) {
        if (listener != null) {
            listener.onNetworkSpeedUpdate(speed);
        }
    }

    public int getVideoWidth() {
        return player != null ? player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return player != null ? player.getVideoHeight() : 0;
    }

    public String getCurrentPlayingUrl() {
        return player != null ? player.getCurrentPlayingUrl() : null;
    }

    public Bitmap takeSnapshot() {
        return player != null ? player.takeSnapshot() : null;
    }

    /**
     * -1 is also the result when there is no player, the same value a failed open would need to
     * use.
     */
    public int openExtSubFile(String path) {
        return player != null ? player.openExtSubFile(path) : -1;
    }

    /**
     * The subtitle settings pass straight through and are dropped silently once the player has
     * been released.
     */
    public void setShowSubtitle(int show) {
        if (player != null) {
            player.setSubtitleVisibility(show);
        }
    }

    public void setSubtitleColor(int color) {
        if (player != null) {
            player.setSubtitleColor(color);
        }
    }

    public void setSubtitleFontScale(int scale) {
        if (player != null) {
            player.setSubtitleFontScale(scale);
        }
    }

    public void setSubtitleAlignMethod(int align) {
        if (player != null) {
            player.setSubtitleAlignMethod(align);
        }
    }

    public void manualSyncSubtitle(int ms) {
        if (player != null) {
            player.manualSyncSubtitle(ms);
        }
    }
}
