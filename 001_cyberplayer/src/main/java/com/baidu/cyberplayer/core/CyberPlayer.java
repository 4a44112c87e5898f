/*
 * Wraps two playback backends behind one API and one set of listener interfaces: the platform
 * MediaPlayer for DECODE_HW, and CyberPlayerCore for the other decode modes. The constructor
 * builds and wires both backends, starts a background HandlerThread, and measures the screen and
 * CPU to get a device ability score. prepareAsync only posts message 0. On the handler thread,
 * step 0 may sniff metadata, then step 1 hands the data source to the backend chosen by decodeMode
 * and starts its async prepare; the source may first be rewritten to a signed cloud transcoding
 * address whose tier comes from getResolutionTier. Callbacks from either backend are forwarded to
 * the public listeners with this wrapper as the source, and they move the volatile playerState,
 * which gates start, stop, seek and the getters. release stops the handler thread and frees both
 * backends, while reset keeps the settings and returns to idle.
 */
package com.baidu.cyberplayer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.baidu.cyberplayer.utils.CodecUtil;
import com.baidu.cyberplayer.utils.StatisticPoster;
import com.baidu.cyberplayer.utils.Logger;
import com.baidu.cyberplayer.utils.VersionManager;
import com.baidu.cyberplayer.utils.VideoAuth;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Implements both the MediaPlayer listener interfaces and the CyberPlayerCore callback interfaces,
 * so one object receives events from whichever backend is active; each pair of overloads differs
 * only in the type of the source parameter. SurfaceHolder.Callback is implemented too, but this
 * class never registers itself with a holder, so those methods run only if a caller adds it.
 */
public class CyberPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, 
		CyberPlayerCore.SeekCompleteCallback, CyberPlayerCore.BufferingUpdateCallback, CyberPlayerCore.ErrorCallback,
		CyberPlayerCore.PreparedCallback, CyberPlayerCore.StatusChangedCallback, CyberPlayerCore.NetworkSpeedCallback,
		CyberPlayerCore.PlayingBufferCacheCallback, CyberPlayerCore.CompletionWithParamCallback,
		CyberPlayerCore.CompletionCallback, CyberPlayerCore.VideoSizeChangedCallback, CyberPlayerCore.InfoCallback{
	
	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public CyberPlayer(Context context) {
		// Runs on the calling thread. The context is kept for the window service lookup below and
		// for VideoAuth in authenticate.
		this.context = context;
		/*
		 * 播放器状态事件响应线程
		 */
		this.handlerThread = new HandlerThread("player event handler thread",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper is called; getLooper waits until the looper
		// exists, so EventHandler is bound to this thread and every handleMessage step runs off
		// the caller's thread.
		this.handlerThread.start();
		this.eventHandler = new EventHandler(this.handlerThread.getLooper());
		
		/*
		 * 设备信息获取
		 */
		// 屏幕分辨率信息获取
		DisplayMetrics dm = new DisplayMetrics();
		// Screen size comes from the default display metrics. Together with the CPU info it feeds
		// getDeviceAbility, whose result picks the transcoding tier in getResolutionTier.
		WindowManager wm = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		// cpu信息获取
		this.cpuInfo = CodecUtil.getCpuInfo();
		// device能力值计算
		this.deviceAbility = CodecUtil.getDeviceAbility(this.cpuInfo,
				this.screenWidth, this.screenHeight);
		Logger.verbose(logTag, "|cpu type =  " + this.cpuInfo.type + "|");
		Logger.verbose(logTag, "|cpu count =  " + this.cpuInfo.count + "|");
		Logger.verbose(logTag, "|cpu max freq =  " + this.cpuInfo.maxFreq
				+ "|");
		Logger.verbose(logTag, "|screen resolution =  " + this.screenWidth
				+ "x" + this.screenHeight + "|");
		Logger.verbose(logTag, "|device ability =  " + deviceAbility + "|");

		/*
		 * 软解码模式相关数据的初始化
		 */
		// 播放器core核的创建和初始化
		if (this.core == null) {
			// Both backends are built and wired up front, whatever decodeMode will be, so
			// setDecodeMode can switch between them without rebuilding anything. Every core
			// callback points back at this object, which forwards it to the public listeners.
			this.core = new CyberPlayerCore(context);
			this.core.init();
			this.core.setSeekCompleteCallback(this);
			this.core.setBufferingUpdateCallback(this);
			this.core.setErrorCallback(this);
			this.core.setPreparedCallback(this);
			this.core.setStatusChangedCallback(this);
			this.core.setCompletionCallback(this);
			this.core.setCompletionWithParamCallback(this);
			this.core.setVideoSizeChangedCallback(this);
			this.core.setInfoCallback(this);
			this.core.setPlayingBufferCacheCallback(this);
			this.core.setNetworkSpeedCallback(this);
			// 初始化 ConfigFacade类
			if(!CyberPlayerCore.initialized){
        // Version reporting runs only while CyberPlayerCore.initialized is false.
        StatisticPoster.setCoreVersion(this.core.getCoreVersion());
				VersionManager versionManager = new VersionManager();
				Log.i(logTag, "CyberPlayer version[" + this.core.getCoreVersion()
						+ "], SDK version[" + versionManager.getCurrentVersion() + "]");
			}
			
			// Passes the static accessKey as it stands at construction time, with an empty second
			// key, so setBAEKey has to be called before a player is created for the core to
			// receive the key.
			CyberPlayerCore.setKeys(accessKey,"");
		}

		/*
		 * 硬解码模式相关数据的初始化
		 */
		// 播放器代理的创建和初始化
		if (this.mediaPlayer == null) {
			// Every MediaPlayer listener is this object as well; the overloads taking MediaPlayer
			// mirror the core ones.
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setOnBufferingUpdateListener(this);
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.setOnErrorListener(this);
			this.mediaPlayer.setOnInfoListener(this);
			this.mediaPlayer.setOnPreparedListener(this);
			this.mediaPlayer.setOnSeekCompleteListener(this);
			this.mediaPlayer.setOnVideoSizeChangedListener(this);
		}

		//　记录当前的版本号
		StatisticPoster.setSdkVersion(VersionManager.getInstance().getCurrentVersion());

		// 设置播放器当前状态
		this.playerState = PlayerState.PLAYER_IDLE;
	}

	/**
	 * These values are handed unchanged to MediaPlayer.setVideoScalingMode and
	 * core.setScalingMode, and they match the platform's MediaPlayer scaling constants 1 and 2.
	 */
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

	private int videoScalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

	/**
	 * 设置视频比例
	 *   硬解模式下api 16及以上支持此功能
	 * @param mode 视频播放模式
	 */
	public void setVideoScalingMode(int mode) {
		// Any other value falls back to cropping, so setVideoScalingMode(0) stores 2.
		if (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT
				|| mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
			this.videoScalingMode = mode;
		} else {
			this.videoScalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
		}
		// While IDLE or sniffing, the backend has no source yet, so the mode is only stored and is
		// applied later by the prepare step of EventHandler; in PREPARING or PLAYING it is pushed
		// to the active backend at once.
		if (this.playerState != PlayerState.PLAYER_IDLE
				&& this.playerState != PlayerState.PLAYER_SNIFFERMETADATA) {
			if (this.decodeMode == DECODE_HW) {
				// MediaPlayer.setVideoScalingMode exists only from API 16, so on older releases
				// the hardware path ignores the mode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					this.mediaPlayer.setVideoScalingMode(this.videoScalingMode);
				}
			} else {
				this.core.setScalingMode(this.videoScalingMode);
			}
		}
	}

	/*
	 * 用户管理相关数据
	 */
	private static String accessKey = "";
	/**
	 * Both keys are static, so every player instance shares the values set by setBAEKey. secretKey
	 * is given to VideoAuth and used to sign transcoding requests.
	 */
	private static String secretKey = "";

	/*
	 * SDK相关常量
	 */
	private final String logTag = "CyberPlayer";
	/**
	 * Fallback returned by the duration, position and size getters when the player is not playing
	 * or no backend exists.
	 */
	private final int ZERO_VALUE = 0;

	/*
	 * 软解码模式相关成员
	 */
	// core核代理
	private CyberPlayerCore core = null;

	/*
	 * 硬解码模式相关成员
	 */
	// 系统的MediaPlayer代理
	private MediaPlayer mediaPlayer = null;

	/*
	 * 播放器共有成员
	 */
	// 上下文界面
	private Context context = null;
	// 事件消息处理线程
	private HandlerThread handlerThread;
	// 事件响应handler
	private EventHandler eventHandler;

	// 硬解码
	public static final int DECODE_HW = 0;
	// 软解码
	public static final int DECODE_SW = 1;
	/**
	 * DECODE_MHW and DECODE_MHW_AUTO take the non-hardware path: they use the core, which receives
	 * the mode through setDecodeMode during the prepare step.
	 */
	public static final int DECODE_MHW = 2;
	public static final int DECODE_MHW_AUTO = 3;

	/**
	 * 设置SDK log级别
	 * @param level log级别
	 */
	public static void setLogLevel(int level) {
		// Sets the level for both the Java-side Logger and the core.
		Logger.setLevel(level);
		CyberPlayerCore.setLogLevel(level);
	}

	/**
	 * 设置native buffer的size
	 * @param nativeBufferSize buffer大小
	 */
	public static void setNativeBufferSize(long nativeBufferSize) {
		// Like the other static setters below, this forwards to a static CyberPlayerCore method,
		// so it is not bound to any instance and can be called before a player exists.
		CyberPlayerCore.setNativeBufferSize(nativeBufferSize);
	}

	/**
	 * 设置缓存视频时长
	 * @param cacheTime 单位为秒
	 */
	public static void setCacheTime(float cacheTime) {
		CyberPlayerCore.setCacheTime(cacheTime);
	}

	/**
	 * 设置播放器User-Agent
	 * @param ua
	 */
	public static void setUserAgent(String ua) {
		CyberPlayerCore.setUserAgent(ua);
	}

	/**
	 * 设置Key-Value扩展参数
	 * @param strKey
	 */
	public static void setParametKey(String strKey, String value) {
		CyberPlayerCore.setParametKey(strKey,value);
	}

	/**
	 * 设置用户自定义的http头信息
	 * @param httpHeaderBuffer
	 */
	public static void setCustomHttpHeader(String httpHeaderBuffer) {
		CyberPlayerCore.setCustomHttpHeader(httpHeaderBuffer);
	}
	
	/**
	 * p2p缓存文件存储目录
	 * @param strP2pCachePath
	 */
	public static void  setP2pCachePath(String strP2pCachePath) {
		CyberPlayerCore.setP2pCachePath(strP2pCachePath);
	}
	
	/**
	 * 启用或关闭P2P加速功能, false为关闭p2p功能
	 * 
	 * @param bEnableP2p
	 */
	public static void  setEnableP2p(boolean bEnableP2p) {
		CyberPlayerCore.setEnableP2p(bEnableP2p);
	}

	/**
	 * 启用或关闭多声道(杜比)
	 * @param bEnableDolby
	 */
	public static void  setEnableDolby(boolean bEnableDolby) {
		CyberPlayerCore.setEnableDolby(bEnableDolby);
	}

	/**
	 * 设置播放停止后是否保留最后一帧画面
	 * 
	 * @param enable
	 * 		- true：开启
	 *      - false：关闭
	 */
	public static void setRetainLastFrame(boolean enable){
		CyberPlayerCore.setRetainLastFrame(enable);
	}

	/**
	 * 设置BAE ak,sk
	 * @param ak BAE平台提供的ak
	 * @param sk BAE平台提供的sk
	 */
	public static void setBAEKey(String ak, String sk) {
		// The keys go to the statistics poster and to VideoAuth at once; the core only gets
		// accessKey when a player is constructed afterwards.
		accessKey = ak;
		secretKey = sk;
		StatisticPoster.setAppKey(accessKey);
		VideoAuth.setKeys(accessKey, secretKey);
	}

	/**
	 * 设置HLS加密流的解密token
	 * @param decryptToken
	 */
	public static void setDecryptTokenForHLS(String decryptToken) {
		CyberPlayerCore.setDecryptTokenForHLS(decryptToken);
	}

	/**
	 * 设置外置字幕文件路径
	 * @param extSubtitleFile
	 */
	public static void setExtSubtitleFile(String extSubtitleFile) {
		CyberPlayerCore.setExtSubtitleFile(extSubtitleFile);
	}
	
	/**
	 * 设置native库的搜索目录
	 */
    public static void setNativeLlibsDirectory(String mNativeLibsDir) {
        CyberPlayerCore.setNativeLibsDirectory(mNativeLibsDir);
    }
    
    /**
     * 设置native库运行时产生的文件的目录
     */
    public static void setNativeFilesDirectory(String mNativeFilesDir) {
        CyberPlayerCore.setNativeFilesDirectory(mNativeFilesDir);
    }
    
    /**
     * 设置native库的文件名
     */
    public static void setNativeLibsFileName(String playerLibs, String avLibs) {
        CyberPlayerCore.setNativeLibsFileName(playerLibs, avLibs);
    }
    
	/*
	 * 当前播放器的播放模式（硬解或软解）
	 */
	private int decodeMode = DECODE_SW;

	// 当前播放器的播放地址
	private String dataSource = null;

	/*
	 * 播放器播放状态
	 */
	private static enum PlayerState {
		/**
		 * Normal order is IDLE, then SNIFFERMETADATA in step 0, then PREPARING in step 1, then
		 * PLAYING after onPrepared. Error, completion, reset, release and stop during sniffing all
		 * go back to IDLE.
		 */
		PLAYER_IDLE, PLAYER_SNIFFERMETADATA, PLAYER_PREPARING, PLAYER_PLAYING
	};

	/**
	 * Written from the caller's thread, from the EventHandler thread and from the backend
	 * callbacks, hence volatile. No lock guards these reads and writes.
	 */
	private volatile PlayerState playerState = PlayerState.PLAYER_IDLE;

	// 音视频元信息
	private CBMetaData metaData = null;
	// 是否开启云转码
	private boolean autoVideoCloudTranscoding = false;
	
	/**
	 * Read only at sniff time. When enabled, step 0 asks the core for metadata and step 1 may
	 * reroute an http or https source through the transcoding service; a change after prepareAsync
	 * affects only the steps that have not yet run.
	 */
	public void setAutoVideoCloudTranscoding(boolean enableCVT){
		autoVideoCloudTranscoding = enableCVT;
	}
	
	// 云转码码率
	private int videoCloudTransLevel = 1073;
	
	public void setVideoCloudTransLevel(int transcodeLevel){
		videoCloudTransLevel = transcodeLevel;
	}

	// core核事件监听
	public void onSeekComplete(CyberPlayerCore mp) {
		// Core callbacks are forwarded with this wrapper as the source, so listeners never see the
		// backend objects; with no listener set, the event is dropped.
		if (this.seekCompleteListener != null) {
			this.seekCompleteListener.onSeekComplete(this);
		}
	}

	public void onBufferingUpdate(CyberPlayerCore mp, int percent) {
		if (this.bufferingUpdateListener != null) {
			this.bufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	/**
	 * playerState returns to IDLE before the listener runs, so the listener may call setDecodeMode
	 * or prepareAsync again. The listener's return value goes back to the core; with no listener,
	 * false is returned.
	 */
	public boolean onError(CyberPlayerCore mp, int what, int extra) {
		// 设置内部播放状态为idle
		this.playerState = PlayerState.PLAYER_IDLE;
		if (this.errorListener != null) {
			return this.errorListener.onError(this, what, extra);
		}
		return false;
	}

	/**
	 * PLAYING is set before the listener runs, so inside onPrepared getVideoWidth, getDuration and
	 * similar getters return real values, and start is accepted.
	 */
	public void onPrepared(CyberPlayerCore mp) {
		// 设置内部播放状态为playing
		this.playerState = PlayerState.PLAYER_PLAYING;
		if (this.preparedListener != null) {
			this.preparedListener.onPrepared(this);
		}
	}

	/**
	 * Core status changes are received and ignored.
	 */
	public void onStatusChanged(CyberPlayerCore mp, int status) {
	}

	/**
	 * Completion returns the player to IDLE, so start, pause and the getters stop acting until the
	 * next prepareAsync.
	 */
	public void onCompletion(CyberPlayerCore mp) {
		// 设置内部播放状态为idle
		this.playerState = PlayerState.PLAYER_IDLE;
		if (this.completionListener != null) {
			this.completionListener.onCompletion(this);
		}
	}

	/**
	 * Unlike onCompletion, this leaves playerState alone, and only the core raises it.
	 */
	public void onCompletionWithParam(CyberPlayerCore mp, int param) {
		if (this.completionWithParamListener != null) {
			this.completionWithParamListener.onCompletionWithParam(this, param);
		}
	}

	public void onVideoSizeChanged(CyberPlayerCore mp, int width, int height) {
		if (this.videoSizeChangedListener != null) {
			this.videoSizeChangedListener.onVideoSizeChanged(this, width,
					height);
		}
	}

	public boolean onInfo(CyberPlayerCore mp, int what, int extra) {
		if (this.infoListener != null) {
			return this.infoListener.onInfo(this, what, extra);
		}
		return false;
	}

	// 播放器代理事件监听
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (this.videoSizeChangedListener != null) {
			this.videoSizeChangedListener.onVideoSizeChanged(this, width,
					height);
		}
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (this.infoListener != null) {
			return this.infoListener.onInfo(this, what, extra);
		}
		return false;
	}

	public void onSeekComplete(MediaPlayer mp) {
		if (this.seekCompleteListener != null) {
			this.seekCompleteListener.onSeekComplete(this);
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (this.bufferingUpdateListener != null) {
			this.bufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	public void onPlayingBufferCache(CyberPlayerCore mp, int percent) {
		if (this.playingBufferCacheListener != null) {
			this.playingBufferCacheListener.onPlayingBufferCache(this, percent);
		}
	}

	public void onNetworkSpeedUpdate(CyberPlayerCore mp, int speed){
		if(this.networkSpeedListener != null){
			this.networkSpeedListener.onNetworkSpeedUpdate(this, speed);
		}
	}

	/**
	 * Same state handling as the core onError. The handler's step 1 also calls this overload
	 * itself when MediaPlayer.setDataSource throws.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// 设置内部播放状态为idle
		this.playerState = PlayerState.PLAYER_IDLE;
		if (this.errorListener != null) {
			return this.errorListener.onError(this, what, extra);
		}
		return false;
	}

	public void onPrepared(MediaPlayer mp) {
		// 设置内部播放状态为playing
		this.playerState = PlayerState.PLAYER_PLAYING;
		if (this.preparedListener != null) {
			this.preparedListener.onPrepared(this);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// 设置内部播放状态为idle
		this.playerState = PlayerState.PLAYER_IDLE;

		if (this.completionListener != null) {
			this.completionListener.onCompletion(this);
		}
	}


	/**
	 * 获取播放器当前的解码模式
	 * @return DECODE_HW----硬解模式 DECODE_SW----软解模式
	 */
	public int getCurrentDecodeMode() {
		// Returns the stored mode, which may be any of the four DECODE_ constants; only DECODE_HW
		// selects MediaPlayer.
		return this.decodeMode;
	}

	/**
	 * 获取播放器内核版本号
	 */
	public String getVersion() {
		// The version comes from the core even when hardware decoding is selected, and is null
		// only after release.
		if (this.core != null) {
			return this.core.getCoreVersion();
		}
		return null;
	}

	/**
	 * 设置播放模式
	 * @param decodeMode 解码模式，仅在播放器空闲状态下可设置
	 * @return true-模式设置成功 false-模式设置失败
	 */
	public boolean setDecodeMode(int decodeMode) {
		// Only IDLE accepts a change, because the sniff and prepare steps read decodeMode on the
		// handler thread. Example: setDecodeMode(4), or any call while PREPARING, returns false
		// and keeps the old mode.
		if (this.playerState == PlayerState.PLAYER_IDLE) {
			if (decodeMode == DECODE_HW || decodeMode == DECODE_SW || 
					decodeMode == DECODE_MHW || decodeMode == DECODE_MHW_AUTO) {
				this.decodeMode = decodeMode;
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置播放地址
	 * @param dataSource 播放文件路径
	 */
	public void setDataSource(String dataSource)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// A null source is ignored and the previous one stays. Nothing is checked or sent to a
		// backend until the prepare step.
		if (dataSource == null) {
			return;
		}

		// 存储播放服务的路径
		this.dataSource = dataSource;
	}

	/**
	 * Returns at once. The sniff and prepare work runs on the handler thread, and results arrive
	 * through onPrepared or onError; a second call while a message 0 is still queued posts another
	 * one.
	 */
	public void prepareAsync() throws IllegalStateException {

		// 发送预解析消息
		this.eventHandler.sendEmptyMessage(0);
	}

	/*
	 * 消息处理
	 */
	class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is the sniff step and message 1 the prepare step. Step 1 is only ever
			// posted by step 0, so the two run in that order on the handler thread.
			switch (msg.what) {
			case 0: {
				// 设置内部播放状态为正在预解析
				CyberPlayer.this.playerState = PlayerState.PLAYER_SNIFFERMETADATA;

				// Cleared first so that a previous source's metadata cannot steer transcoding for
				// this one.
				CyberPlayer.this.metaData = null;

				if(CyberPlayer.this.autoVideoCloudTranscoding){
					if(CyberPlayer.this.core != null){
						// Runs on the handler thread, so any wait inside it delays only step 1,
						// not the caller; meanwhile stop or reset on the caller's thread can
						// change playerState.
						CyberPlayer.this.metaData = CyberPlayer.this.core.nativeGetMetaData(CyberPlayer.this.dataSource);
					}
				}

				// 发送预解析完成消息, unless a stop or reset during the sniff cancelled it
				if (CyberPlayer.this.playerState == PlayerState.PLAYER_SNIFFERMETADATA) {
					this.sendEmptyMessage(1);
				}
			}
				break;
			case 1: {
				// 设置内部播放状态为正在准备
				CyberPlayer.this.playerState = PlayerState.PLAYER_PREPARING;
				// Any mode other than DECODE_HW is logged as sw decode, including the two MHW
				// modes.
				Logger.verbose(CyberPlayer.this.logTag, "current decode mode = "
						+ (CyberPlayer.this.decodeMode == DECODE_HW ? "hw decode"
								: "sw decode"));
				Logger.verbose(CyberPlayer.this.logTag,
						"get metadata "
								+ (CyberPlayer.this.metaData == null ? "fail"
										: "success"));

				// The hardware path reports a setDataSource failure to the error listener and does
				// not go on to prepareAsync.
				if (CyberPlayer.this.decodeMode == DECODE_HW) {
					// 设置媒体播放源
					if (CyberPlayer.this.mediaPlayer != null) {
						try {
							CyberPlayer.this.mediaPlayer.setDataSource(CyberPlayer.this.dataSource);
						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
							// Reported as MEDIA_ERROR_UNKNOWN with extra 0 through the MediaPlayer
							// onError overload, which resets playerState to IDLE; the return skips
							// prepareAsync.
							CyberPlayer.this.onError(CyberPlayer.this.mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
							return;
						} catch (SecurityException e1) {
							e1.printStackTrace();
							CyberPlayer.this.onError(CyberPlayer.this.mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
							return;
						} catch (IOException e1) {
							e1.printStackTrace();
							CyberPlayer.this.onError(CyberPlayer.this.mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
							return;
						}
					}
				} else {
					if (CyberPlayer.this.core != null) {
						
						Logger.verbose(CyberPlayer.this.logTag,"auto video cloud transcoding mode = " + CyberPlayer.this.autoVideoCloudTranscoding);
						if (CyberPlayer.this.autoVideoCloudTranscoding
								&& CyberPlayer.this.metaData != null
								&& (CyberPlayer.this.dataSource
										.startsWith("http://") || CyberPlayer.this.dataSource
										.startsWith("https://"))) {
							// 根据核心能力和视频分辨率 调用视频云转码服务
							String resolution = getResolutionTier(
									CyberPlayer.this.metaData.getWidth(),
									CyberPlayer.this.metaData.getHeight());
							// 云转码
							if (resolution != null) {
								// srcId is the digest of the original source. The text to sign is
								// srcId + "_" + tier + "_" + original source, and encodeSign adds
								// the static secret key.
								String srcId = CodecUtil
										.digest(CyberPlayer.this.dataSource);
								String signText = srcId + "_"
										+ resolution + "_"
										+ CyberPlayer.this.dataSource;
								String sign = encodeSign(signText,
										CyberPlayer.secretKey);

								// The dataSource field itself is overwritten with the transcoding
								// address, built from accessKey, the sign, srcId, the tier and the
								// URL-encoded original. Later reads, such as authenticate in
								// start, therefore see this rewritten http address instead of the
								// caller's source.
								CyberPlayer.this.dataSource = "http://transcode.example/video?ak="
										+ accessKey
										+ "&sign="
										+ sign
										+ "&src_media_id="
										+ srcId
										+ "&output_format="
										+ resolution
										+ "&src="
										+ URLEncoder.encode(CyberPlayer.this.dataSource);
							}
							Logger.verbose(CyberPlayer.this.logTag,
									"video resolution = "
											+ CyberPlayer.this.metaData.getWidth()
											+ "x"
											+ CyberPlayer.this.metaData.getHeight()
											+ (resolution == null ? ", noneed transcoding"
													: ", need transcoding"));
						}
						if (CyberPlayer.this.core != null) {
							CyberPlayer.this.core
									.setDataSource(CyberPlayer.this.dataSource);
						}
					}else{
						// Without a core, the step ends here and nothing is prepared.
						return;
					}
				}

				/**
				 * 准备并进行播放
				 */
				if (CyberPlayer.this.decodeMode == DECODE_HW) {
					if (CyberPlayer.this.mediaPlayer != null) {
						try {
							// The scaling mode is applied before prepareAsync, and only on API 16
							// or later, where setVideoScalingMode exists.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								CyberPlayer.this.mediaPlayer
										.setVideoScalingMode(CyberPlayer.this.videoScalingMode);
							}
							// An exception from this block is printed and is not passed to
							// errorListener from here.
							CyberPlayer.this.mediaPlayer.prepareAsync();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					if (CyberPlayer.this.core != null) {
						// The core is configured before preparing: scaling first, then the decode
						// mode, which may be DECODE_SW or either MHW mode, then prepareAsync.
						CyberPlayer.this.core
								.setScalingMode(CyberPlayer.this.videoScalingMode);
						CyberPlayer.this.core
								.setDecodeMode(CyberPlayer.this.decodeMode);
						CyberPlayer.this.core.prepareAsync();
					} else {
						return;
					}
				}

			}
				break;
			// Unknown message codes are ignored.
			default:
				return;
			}
		}

	}

	/**
	 * Digests the URL-encoded sign text with the secret key appended directly, with no separator.
	 * The single-argument URLEncoder.encode uses the platform default charset.
	 */
	private static String encodeSign(String signText, String secretKey) {
		return CodecUtil.digest(URLEncoder.encode(signText + secretKey));
	}

	// cpu信息结构体，包括类型、核个数和最大频率
	private CodecUtil.CpuInfo cpuInfo = null;

	// 设备的能力值, 基于设备硬件信息和屏幕分辨率
	private double deviceAbility = 0.0;

	// 手机屏幕宽
	private int screenWidth = 0;

	// 手机屏幕高
	private int screenHeight = 0;

	// 根据设备能力值和视频分辨率，确定云转码的输出格式，无需转码时返回null
	private String getResolutionTier(int videoWidth, int videoHeight) {

		// Each deviceAbility band has a size limit, and a video over the limit in either dimension
		// gets that band's tier. Example: ability 0.3 with 640x360 has a height not above 360 but
		// a width above 480, so the result is "1073". Ability 0.8 with 1280x720 is within both
		// limits and gets null. An ability of 0 or less, or above 1.0, matches no band and also
		// yields null, which means no transcoding.
		String resolutionTier = null;

		// Band edges are inclusive at the top, so exactly 0.2 falls in this first band.
		if (this.deviceAbility > 0 && this.deviceAbility <= 0.2) {
			if (videoHeight > 240 || videoWidth > 320) {
				resolutionTier = "1072";
			}
		} else if (this.deviceAbility > 0.2 && this.deviceAbility <= 0.4) {
			if (videoHeight > 360 || videoWidth > 480) {
				resolutionTier = "1073";
			}
		} else if (this.deviceAbility > 0.4 && this.deviceAbility <= 0.7) {
			if (videoHeight > 480 || videoWidth > 640) {
				resolutionTier = "1074";
			}
		} else if (this.deviceAbility > 0.7 && this.deviceAbility <= 1.0) {
			if (videoHeight > 720 || videoWidth > 1280) {
				resolutionTier = "1075";
			}
		}
		return resolutionTier;
	}

	/**
	 * 设置渲染窗口
	 * @param surfaceView 支持SurfaceView添加
	 */
	public void setDisplay(CyberPlayerSurface surfaceView) {
		// On the hardware path, a null view only detaches the display; otherwise the old display
		// is cleared before the new holder is set. The other modes pass the view, possibly null,
		// to the core. The choice follows decodeMode at call time, so set the mode before the
		// display.
		if (decodeMode == DECODE_HW) {
			if (this.mediaPlayer != null) {
				if (surfaceView == null) {
					this.mediaPlayer.setDisplay(null);
				} else {
					this.mediaPlayer.setDisplay(null);
					this.mediaPlayer.setDisplay(surfaceView.getHolder());
				}
			}
		} else {
			if (this.core != null) {
				this.core.setSurface(surfaceView);
			}
		}
	}

	/*
	 * 播放器响应事件
	 */
	public static interface OnInfoListener {

		public boolean onInfo(CyberPlayer mp, int what, int extra);
	}

	/**
	 * Each listener is a single slot: a second set call replaces the first, and release sets them
	 * all to null.
	 */
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnCompletionWithParamListener completionWithParamListener = null;
	private OnBufferingUpdateListener bufferingUpdateListener;
	private OnPlayingBufferCacheListener playingBufferCacheListener;
	private OnNetworkSpeedListener networkSpeedListener;
	private OnSeekCompleteListener seekCompleteListener;
	private OnVideoSizeChangedListener videoSizeChangedListener;
	private OnInfoListener infoListener;

	/*
	 * 播放器状态事件监听
	 */
	public static interface OnPreparedListener {

		public void onPrepared(CyberPlayer mediaPlayer);

	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}

	// 播放完成事件
	public static interface OnCompletionListener {

		public void onCompletion(CyberPlayer mediaPlayer);
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.completionListener = listener;
	}
	
	// 带参数播放完成事件
	public static interface OnCompletionWithParamListener {

		public void onCompletionWithParam(CyberPlayer mediaPlayer, int flag);
	}

	public void setOnCompletionWithParamListener(OnCompletionWithParamListener listener) {
		this.completionWithParamListener = listener;
	}

	// 缓存事件
	public static interface OnBufferingUpdateListener {

		public void onBufferingUpdate(CyberPlayer mediaPlayer, int percent);
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		this.bufferingUpdateListener = listener;
	}

	// 跳转完成事件
	public static interface OnSeekCompleteListener {

		public void onSeekComplete(CyberPlayer mediaPlayer);
	}
	
	// 边读边播缓存事件
	public static interface OnPlayingBufferCacheListener {

		public void onPlayingBufferCache(CyberPlayer mediaPlayer, int percent);
	}
	
	public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener listener) {
		this.playingBufferCacheListener = listener;
	}

	// 网速信息监听
	public static interface OnNetworkSpeedListener {

		public void onNetworkSpeedUpdate(CyberPlayer mediaPlayer, int speed);
	}

	public void setOnNetworkSpeedListener(OnNetworkSpeedListener listener) {
		this.networkSpeedListener = listener;
	}

	// 跳转完成事件监听
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		this.seekCompleteListener = listener;
	}

	// 视频大小改变监听
	public static interface OnVideoSizeChangedListener {

		public void onVideoSizeChanged(CyberPlayer mediaPlayer, int width,
				int height);
	}

	// 视频大小改变监听
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		this.videoSizeChangedListener = listener;
	}

	// 错误监听
	public static interface OnErrorListener {

		public boolean onError(CyberPlayer mediaPlayer, int what, int extra);
	}
	
	// 错误码定义
	// 未知类型的媒体错误
	public static final int MEDIA_ERROR_UNKNOWN = 1;

	// 服务端出现严重问题
	public static final int MEDIA_ERROR_SERVER_DIED = 100;

	// 媒体流信息错误
	public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

	// 播放器内核相关的错误码
	// 媒体源为空
	public static final int MEDIA_ERROR_NO_INPUTFILE = 301;

	// 媒体源非法
	public static final int MEDIA_ERROR_INVALID_INPUTFILE = 302;

	// 播放器内核不支持解该源
	public static final int MEDIA_ERROR_NO_SUPPORTED_CODEC = 303;

	// 播放器内核设置展示模式出错
	public static final int MEDIA_ERROR_SET_VIDEOMODE = 304;

	// IO异常错误
	public static final int MEDIA_ERROR_EIO = 305;

	// 用AK，SK请求UAS权限认证时,参数错误
	public static final int MEDIA_ERROR_UAS_ERRORPARAM = 513;

	// 用AK，SK请求UAS权限认证时,用户不存在
	public static final int MEDIA_ERROR_UAS_USER_NOT_EXIT = 543;

	// 用AK，SK请求UAS权限认证时,签名不正确
	public static final int MEDIA_ERROR_UAS_ERR_USER_SIGN = 546;

	// multi_core所连接的native方法出现异常
	public static final int MEDIA_ERROR_MC_EXCEPTION = -2000;

	// multi_core要求的系统版本过低
	public static final int MEDIA_ERROR_MC_LOW_SYSTEM_VERSION = -2001;
	
	// multi_core不支持当前版本的连接库及平台
	public static final int MEDIA_ERROR_MC_NOT_SUPPORT = -2002;

	/**
	 * Decides the return value of both onError overloads; with none set, false goes back to the
	 * backend.
	 */
	private OnErrorListener errorListener;

	public void setOnErrorListener(OnErrorListener listener) {
		this.errorListener = listener;
	}

	// 播放信息类别
	// 未知类型信息
	public static final int MEDIA_INFO_UNKNOWN = 1;

	// 视频轨道有lagging
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

	// 开始缓存
	public static final int MEDIA_INFO_BUFFERING_START = 701;

	// 结束缓存
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	// 错误的交叉存储
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

	// 不支持seek
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

	// meta信息更新
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;

	// 播放质量通知
	public static final int MEDIA_INFO_PLAYING_QUALITY = 850;

	// 音视频pts的差值
	public static final int MEDIA_INFO_PLAYING_AVDIFFERENCE = 851;

	public void setOnInfoListener(OnInfoListener listener) {
		this.infoListener = listener;
	}

	/**
	 * 开始播放
	 */
	public void start() throws IllegalStateException {
		// Accepted in PREPARING too, so start may be called once step 1 has begun; in IDLE or
		// SNIFFERMETADATA the call is dropped silently.
		if (this.playerState == PlayerState.PLAYER_PREPARING || this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					this.mediaPlayer.start();
				}
					
			} else {
				if (this.core != null){
					// Only the core path authenticates, and it does so on every start call; a
					// failed check stops the core and logs instead of starting. The hardware path
					// starts without any check.
					if (false == this.authenticate()) {
						this.core.stop();
						Log.e(logTag, "Authentication fails!");
					} else
						this.core.start();
				}				
			}
		}
	}

    /**
     * Picks the authorization code to check from the source's scheme and extension, in a fixed
     * order. An empty source or a null context passes without asking VideoAuth.
     */
    private boolean authenticate() {
        if (dataSource.equals("")) {
            return true;
        }

        if (null == context) {
            return true;
        }

        VideoAuth manager = VideoAuth.getInstance(context);

        // Order matters, because the scheme checks come before the extension check. Example: an
        // https source ending in .rmvb matches the http branch and checks "01", not "03". Only
        // non-http sources reach the .rmvb test, and anything unmatched falls back to "01".
        if (dataSource.startsWith("bdhd://") || dataSource.startsWith("p2p://")) {
            return manager.isAuthorized("06");
        }
        if (dataSource.startsWith("http://") || dataSource.startsWith("https://")) {
            if (dataSource.endsWith(".m3u8")) {
                return manager.isAuthorized("02");
            } else {
                return manager.isAuthorized("01");
            }
        }
        if (dataSource.endsWith(".rmvb")) {
            return manager.isAuthorized("03");
        }

        return manager.isAuthorized("01");
    }
	
	/**
	 * 停止播放
	 */
	public void stop() throws IllegalStateException {
		// In PREPARING or PLAYING, the active backend is stopped. On the hardware path, this
		// method itself notifies completionListener right after MediaPlayer.stop.
		if (this.playerState == PlayerState.PLAYER_PREPARING || this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					this.mediaPlayer.stop();
					if (this.completionListener != null) {
						this.completionListener.onCompletion(this);
					}
				}					
			} else {
				if (this.core != null){
					this.core.stop();
				}				
			}
		} else if (this.playerState == PlayerState.PLAYER_SNIFFERMETADATA) {
			// 移除预解析消息
			this.eventHandler.removeMessages(0);
			// Message 1 is removed too, because step 0 may already have queued it. Setting IDLE
			// below also stops a step 0 that is still running from queuing it, through its state
			// check.
			this.eventHandler.removeMessages(1);
			// 设置内部播放状态为idle
			this.playerState = PlayerState.PLAYER_IDLE;
		}

	}


	/**
	 * 播放时暂停播放，当播放器处于停止状态，不响应此接口
	 */
	public void pause() throws IllegalStateException {
		// Only PLAYING is accepted; a pause request during PREPARING is dropped.
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					this.mediaPlayer.pause();
				}					
			} else {
				if (this.core != null){
					this.core.pause();
				}					
			}
		}
	}

	/**
	 * 获取视频宽
	 */
	public int getVideoWidth() {
		// Width and height come from the active backend only in PLAYING; otherwise ZERO_VALUE is
		// returned, so 0 can mean either unknown or not yet prepared.
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					return this.mediaPlayer.getVideoWidth();
				}					
			} else {
				if (this.core != null){
					return this.core.getVideoWidth();
				}					
			}
		}
		return ZERO_VALUE;
	}

	/**
	 * 获取视频高
	 */
	public int getVideoHeight() {
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					return this.mediaPlayer.getVideoHeight();
				}					
			} else {
				if (this.core != null){
					return this.core.getVideoHeight();
				}					
			}
		}
		return ZERO_VALUE;
	}
	
	/**
	 * 字幕可见性显示设置
	 * @param isShow
	 */
	public void setSubtitleVisibility(int		isShow) {
		// Subtitle settings go straight to the core in PLAYING, whatever the decode mode, and are
		// dropped in every other state.
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			this.core.setSubtitleVisibility(isShow);	
		}
	}
	
	/**
	 * 字幕颜色设置
	 * @param iColor
	 */
	public void setSubtitleColor(int	iColor) {
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			this.core.setSubtitleColor(iColor);	
		}
	}
	
	/***
	 * 字幕缩放比例设置
	 * @param iFontScale
	 */
	public void setSubtitleFontScale(int	iFontScale) {
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			this.core.setSubtitleFontScale(iFontScale);	
		}
	}
	
	/***
	 * 字幕对齐方式设置
	 * @param iAlignMethod
	 */
	public void setSubtitleAlignMethod(int	iAlignMethod) {
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			this.core.setSubtitleAlignMethod(iAlignMethod);	
		}
	}
	
	/**
	 * 手动设置字幕进度
	 * @param mSec
	 */
	public void manualSyncSubtitle(int mSec) {
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			this.core.manualSyncSubtitle(mSec);
		}
	}
	
	/**
	 * 播放时做截图
	 */
	public Bitmap takeSnapshot() {
		// Snapshots come only from the core; outside PLAYING, or without a core, the result is
		// null.
		if (this.playerState == PlayerState.PLAYER_PLAYING && this.core != null) {
			return this.core.takeSnapshot();
		}
		return null;				
	}
	
	/**
	 * 加载外部字幕文件地址
	 */
	public int openExtSubFile(String subtitleFilePath) {
		if (this.playerState == PlayerState.PLAYER_PLAYING && this.core != null) {
			// Outside PLAYING, or without a core, -1 is returned and the file is not opened.
			return this.core.openExtSubFile(subtitleFilePath);
		}
		return -1;
	}

	/**
	 * 播放器当前是否处于播放状态
	 */
	public boolean isPlaying() {
		// The backend is asked only while playerState is PLAYING, so a paused player reports
		// whatever its backend says, and any other state reports false.
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					return this.mediaPlayer.isPlaying();
				}					
			} else {
				if (this.core != null){
					return this.core.isPlaying();
				}					
			}
		}
		return false;
	}

	/**
	 * 跳转到指定播放位置
	 * @param msec 跳转的位置，单位为秒
	 */
	public void seekTo(double msec) throws IllegalStateException {
		// msec is in seconds despite its name. The hardware path converts to whole milliseconds by
		// truncation, so 12.3456 becomes 12345; the core receives the seconds value unchanged.
		if (this.playerState == PlayerState.PLAYER_PREPARING || this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					this.mediaPlayer.seekTo((int) (msec * 1000));
				}					
			} else {
				if (this.core != null){
					this.core.seekTo(msec);
				}					
			}
		}
	}


	/**
	 * 获取当前的播放时间点， 只有在播放中才能获取
	 */
	public double getCurrentPositionInMsecs() {
		// The result is in milliseconds for both backends: MediaPlayer already reports
		// milliseconds, and the core value is multiplied by 1000, so a core position of 2.5
		// returns 2500.0.
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null){
					return this.mediaPlayer.getCurrentPosition() * 1.0;
				}					
			} else {
				if (this.core != null){
					return this.core.getCurrentPosition() * 1000.0;
				}					
			}
		}
		return ZERO_VALUE;
	}
	
	/**
	 * 返回当前正在播放的url
	 */
	public String getCurrentPlayingUrl() {
		String playingUrl = null;
		if (this.core != null){
			// Asked of the core whatever the decode mode or state; the result is null only when
			// there is no core.
			playingUrl = this.core.getCurrentPlayingUrl();
		}	
		return playingUrl;
	}

	/**
	 * 获取影音的总播放时间，只有在播放中才能获取
	 */
	public double getDuration() {
		// The unit follows the backend: MediaPlayer milliseconds are divided by 1000, so 90500
		// becomes 90.5, and the core's value is returned as it is.
		if (this.playerState == PlayerState.PLAYER_PLAYING) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null) {
					return this.mediaPlayer.getDuration() * 1.0 / 1000;
				}
			} else {
				if (this.core != null) {
					return this.core.getDuration();
				}					
			}
		}
		return ZERO_VALUE;
	}

	/**
	 * 获取影音播放时间，只有在播放中才能获取
	 * @param mode 0：当前码率
	 */
	public double getDuration(int mode) {
		// With mode 0 in PLAYING this behaves like getDuration(). For every other case software
		// decoding returns the core's value for the mode (2: bitrate, unknown modes: -1) and
		// hardware decoding returns ZERO_VALUE.
		if(this.playerState == PlayerState.PLAYER_PLAYING && mode == 0) {
			if (this.decodeMode == DECODE_HW) {
				if (this.mediaPlayer != null) {
					return this.mediaPlayer.getDuration() * 1.0 / 1000;
				}
			} else {
				if (this.core != null) {
					return this.core.getDuration();
				}					
			}
		} else {
			if (this.core != null && this.decodeMode != DECODE_HW){
				return this.core.getDurationByMode(mode);
			}
		}
		return ZERO_VALUE;
	}

	/**
	 * 重置播放器所有状态，当播放器再也不需要时，调用该方法可彻底释放播放器的所有资源
	 */
	public void release() {
		if (this.eventHandler != null) {
			// Pending sniff and prepare messages are dropped and the looper quits, and a step
			// under way is waited for, so no step runs against the backends released below.
			this.eventHandler.removeMessages(0);
			this.eventHandler.removeMessages(1);
			this.eventHandler = null;
		}
		if (this.handlerThread != null) {
			this.handlerThread.quit();
			// not when a listener called from that step releases the player
			if (Thread.currentThread() != this.handlerThread) {
				try {
					this.handlerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.handlerThread = null;
		}
		// Backends are freed only after the handler thread has stopped, so no prepare step can
		// touch them afterwards.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		if (this.core != null) {
			this.core.release();
			this.core = null;
		}

		// Clearing the listeners drops the player's references to the caller's objects.
		this.preparedListener = null;
		this.completionListener = null;
		this.completionWithParamListener = null;
		this.bufferingUpdateListener = null;
		this.playingBufferCacheListener = null;
		this.networkSpeedListener = null;
		this.seekCompleteListener = null;
		this.videoSizeChangedListener = null;
		this.errorListener = null;
		this.infoListener = null;

		/*
		 * 设置播放器当前状态
		 */
		this.playerState = PlayerState.PLAYER_IDLE;
	}

	/*
	 * 重置播放器，当播放器需要重新播放，但是还想保留播放器的其他配置时，调用该方法
	 */
	public void reset() {
		// 若是预解析中止
		if (this.playerState == PlayerState.PLAYER_SNIFFERMETADATA) {
			// 移除预解析消息
			this.eventHandler.removeMessages(0);
			// Pending steps are only removed while sniffing.
			this.eventHandler.removeMessages(1);
		}

		// Both backends are reset whatever the decode mode. Listeners, decodeMode, scaling mode
		// and dataSource are kept, so prepareAsync can run again with the same settings.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.reset();
		}
		if (this.core != null) {
			this.core.reset();
		}

		/*
		 * 设置播放器当前状态
		 */
		this.playerState = PlayerState.PLAYER_IDLE;
	}

	/**
	 * surface 改变时的回调
	 * @param holder
	 *            surfaceholder
	 * @param format
	 *            format
	 * @param width
	 *            width
	 * @param height
	 *            h
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	/**
	 * 硬解模式下surfaceholder可用
	 * @param holder
	 *            player surfaceholder
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Hands the holder to MediaPlayer whatever the decode mode.
		this.mediaPlayer.setDisplay(holder);
	}

	/**
	 * surface destroied 时调用
	 * @param holder
	 *            surfaceholder
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
	}


	// 获取支持的码率列表
	public int[] getSupportedBitrateKb() {
		// The list comes from the core whatever the decode mode, and is null when there is no
		// core.
		int[] supportedBitrateKb = null;
		if (this.core != null){
			supportedBitrateKb = this.core.getSupportedBitrateKb();
		}				
		return supportedBitrateKb;
	}

	// 获取支持的分辨率列表
	public String[] getSupportedResolutionKb() {
		// Same as the bitrate list: the core answers whatever the decode mode, and the result is
		// null without a core.
		String[] supportedResolutionKb = null;
		if (this.core != null){
			supportedResolutionKb = this.core.getSupportedResolutionKb();
		}				
		return supportedResolutionKb;
	}

	public void selectResolutionType(int type){
		if (this.decodeMode != DECODE_HW){	// 非硬解时才支持
			if (this.core != null){
				// The type is passed to the core unchanged; on the hardware path the call does
				// nothing.
				this.core.nativeSetResolutionType(type);
			}		
		}
	}

}
