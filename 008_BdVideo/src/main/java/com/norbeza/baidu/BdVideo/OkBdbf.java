/*
 * Full-screen video player activity built on BVideoView. It plays one entry at a time from
 * parallel arrays of URLs, titles and custom HTTP headers passed in the intent, and it stores each
 * title's playback position in shared preferences. onCreate wires the views, listeners and battery
 * receiver, then starts a background HandlerThread. On that thread PlaybackHandler stops the old
 * stream, waits for the player to become idle and starts the new one. Every start goes through
 * restartPlayback. Player callbacks change playerStatus under playerLock and drive UI-thread
 * handlers for progress, buffering and auto-hiding controls. Touch drags choose seeking,
 * brightness or volume, and results go out through the static host handlers.
 */
package com.norbeza.baidu.BdVideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cyberplayer.core.BVideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于百度视频云播放SDK（BVideoView）的视频播放界面，支持播放列表、手势调节进度/亮度/音量、截图和电量显示。
 */
public class OkBdbf extends Activity implements BVideoView.OnCompletionListener,
BVideoView.OnErrorListener, BVideoView.OnInfoListener, BVideoView.OnPlayingBufferCacheListener,
BVideoView.OnPreparedListener {
	private final String TAG = "OkBdbf";
	/**
	 * URL of the entry being played. It is set in onCreate and playIndex and read by
	 * PlaybackHandler when it starts the stream.
	 */
	private String currentUrl = null;
	int flags = 0;
	String[] titles = null;
	ImageButton playButton = null;
	private ImageButton preButton = null;
	private ImageButton nextButton = null;

	/**
	 * currentIndex selects the same slot in urls, titleList and cookies. lastIndex is set once to
	 * the last title index. playState holds one of the STATE_ values below.
	 */
	int currentIndex, startIndex,playState, backPressCount,
	 lastIndex;
	LinearLayout controlBar = null;
	int mode;
	/**
	 * Values of playState. PLAYING is set by onPrepared, SWITCH is set while an entry is being
	 * stopped or replaced, and EXIT is set when leaving. onCompletion reads them to decide whether
	 * to advance, finish or do nothing.
	 */
	final int STATE_EXIT = 1;
	final int STATE_PLAYING = 2;
	final int STATE_SWITCH = 3;
	int screenWidth;
	String displayText = "";
	int screenHeight;
	List<Map<String, Object>> playlistItems;
	SeekBar mediaProgress = null;
	TextView timeTotal = null;
	TextView timeCurrent = null;
	private TextView menuButton = null;
	private TextView playlistToggle = null;
	private ListView playlistView = null;
	private MenuAdapter playlistAdapter;

	/**
	 * startPosition is captured at finger down. seekTarget is recomputed while dragging.
	 * gestureMode is 1 until the drag direction picks 2, 3 or 4.
	 */
	int startPosition, seekTarget, gestureMode;
	float touchDownX, touchDownY;
	AudioManager audioManager;
	/**
	 * Volume is kept on a scale six times finer than the stream's steps. startVolume is the raw
	 * stream volume, and maxVolumeScaled holds the current scaled value during a volume drag.
	 */
	int startVolume, maxVolumeScaled;
	float touchStartY;
	RelativeLayout videoHolder;
	TextView gestureHint;
	String redirectUrl;
	String extraInfo;
	/**
	 * Static handlers supplied by the host. hostHandler gets what 1 on back-key exit, 2 when the
	 * last entry ends and 3 when no URLs were passed. screenshotHandler gets what 2 with the saved
	 * file path. playerEventHandler gets what 1 with a string code from the buttons.
	 */
	public static Handler hostHandler = null;
	public static Handler screenshotHandler = null;
	public static Handler playerEventHandler = null;
	public static Handler statusHandler = null;
	/**
	 * Static switches read only in onCreate, so they take effect only if set before the activity
	 * is created.
	 */
	public static boolean showButton3 = true;
	public static boolean showButton2 = true;
	public static boolean showButton1 = false;
	public static boolean showLayout = true;
	public static boolean showButton5 = true;
	boolean locked = false;
	Button lockButton;
	LinearLayout sideControlsLeft, sideControlsRight;
	String nextTitle;
	public static boolean pauseStyle = true;
	public static boolean showNextButton = true;
	/**
	 * A value starting with "/" is loaded as a file. Any other non-empty value is opened as an
	 * asset. An empty value hides the header view.
	 */
	public static String backgroundPath = "";
	/**
	 * maxVolume is the stream maximum times six. backPressTimes counts presses toward the
	 * double-back exit.
	 */
	int maxVolume, backPressTimes;
	/**
	 * Position to seek to on the next start. It is loaded per title, refreshed on every progress
	 * tick and cleared by PlaybackHandler once it has been applied.
	 */
	private int savedPosition = 0;
	long firstBackTime, secondBackTime;
	LinearLayout menuLayout, titleBar,titleBarBottom, playlistLayout;
	Button favButton1, favButton2, favButton3, favButton4, favButton5;
	int duration, startBrightness;
	TextView titleView,batteryText, timeText,minuteText;
	LinearLayout batteryBar = null;
	/**
	 * what 1 hides the menu, control bar and playlist and clears controlsVisible. It is normally
	 * posted with a 3000 ms delay and removed when a panel opens, so open panels stay visible.
	 * what 2 hides the gesture hint.
	 */
	Handler controlHideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				menuLayout.setVisibility(View.GONE);
				controlBar.setVisibility(View.INVISIBLE);
				playlistLayout.setVisibility(View.GONE);
				controlsVisible = false;
			} else if (msg.what == 2) {
				gestureHint.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * One-second progress tick. It reschedules itself only while the video is playing, so a pause
	 * ends the loop, and onPrepared or a resume must send what 1 again to restart it. Each tick
	 * also records the position in savedPosition.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					if (videoView.isPlaying()) {
						savedPosition = videoView.getCurrentPosition();
						mediaProgress.setMax(videoView.getDuration());
						mediaProgress.setProgress(videoView
								.getCurrentPosition());
						updateTimeText(timeCurrent, videoView
								.getCurrentPosition());
						updateTimeText(timeTotal, videoView.getDuration());
						minuteText.setText(formatClock(":"));
						progressHandler.sendEmptyMessageDelayed(1, 1000);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private static Handler mainHandler = new Handler();
	String[] urls = null;
	String[] titleList = null;
	String[] cookies = null;
	int startVolumeScaled = 0;
	String customHeader = "";
	ProgressBar downloadProgress;
	TextView downloadProgressText;
	/**
	 * what 1 shows the buffering spinner and text, and what 2 hides them.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				downloadProgress.setVisibility(View.VISIBLE);
				downloadProgressText.setVisibility(View.VISIBLE);
				break;
			case 2:
				downloadProgress.setVisibility(View.GONE);
				downloadProgressText.setVisibility(View.GONE);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * The buffer percentage arrives as the message code, for example 37 sets the bar to 37 and the
	 * text to "37%". A pending hide (uiHandler what 2) is removed so it cannot clear the indicator
	 * right after this update.
	 */
	Handler bufferHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			downloadProgress.setVisibility(View.VISIBLE);
			downloadProgressText.setVisibility(View.VISIBLE);
			uiHandler.removeMessages(2);
			downloadProgress.setProgress(msg.what);
			downloadProgressText.setText(msg.what + "%");
		}

	};
	Button rotateButton;
	int orientationMode = 0;
	/**
	 * Constants for playerStatus. The private constructor prevents instances.
	 */
	static final class PlayerState {
		public static final int PLAYER_IDLE = 1;
		public static final int PLAYER_PREPARING = 2;
		public static final int PLAYER_PLAYING = 3;

		private PlayerState() {
		}
	}

	/**
	 * Moves from IDLE to PREPARING in PlaybackHandler, to PLAYING in onPrepared, and back to IDLE
	 * in onCompletion or onError.
	 */
	int playerStatus = PlayerState.PLAYER_IDLE;

	/**
	 * Looks resources up by name at runtime. Resources.getIdentifier returns 0 when the name is
	 * not found.
	 */
	public final int getResourceId(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	ImageButton nextButton2;
	private long touchDownTime;

	@Override
	protected void onCreate(Bundle instance) {
		
		super.onCreate(instance);
		setContentView(getResourceId("okx_bd_sougou", "layout"));
		// When landscapeMode is false the screen follows the sensor in landscape, and when it is
		// true it follows the sensor in portrait.
		if (!landscapeMode) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		mode = 0;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Full wake lock that keeps the screen on. It is acquired in onResume and released in
		// onPause.
		wakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE,
				"VideoViewPlayingActivity");
		hardwareDecode = getIntent().getBooleanExtra("isHW", false);
		getIntent().getData();
		// The three arrays are read from the extras by key and indexed in parallel. If any extra
		// cannot be read or cast, urls becomes null and the activity exits below.
		try {
			urls = (String[]) getIntent().getExtras().get("dizhi");
			titleList = (String[]) getIntent().getExtras().get("biaoti");
			cookies = (String[]) getIntent().getExtras().get("cookie");
		} catch (Exception ex) {
			ex.printStackTrace();
			urls = null;
			titleList = null;
		}
		if (urls != null) {
			
			titles = titleList;
			lastIndex = titles.length - 1;
			currentIndex = 0;
			currentUrl = urls[currentIndex];
			startIndex = 0;
			currentTitle = titleList[currentIndex];
			customHeader = cookies[currentIndex];
			// Resumes the first entry from the position stored under its title.
			savedPosition =  loadSavedPosition(currentTitle);
		} else {
			// The host is told with what 3 that there was nothing to play. The return stops the
			// rest of onCreate from using the missing arrays.
			Message r = new Message();
			r.what = 3;
			hostHandler.sendMessage(r);
			finish();
			return;
		}
		backPressCount = 0;
		audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
		playState = STATE_PLAYING;
		String filePath = backgroundPath;
		 TextView vipHeader =(TextView) findViewById(getResourceId("tiaoti_vip", "id"));
		 vipHeader.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
		 });
		if (filePath.length() > 0) {
			if (filePath.startsWith("/")) {
				File imgFile = new File(filePath);
				if (imgFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
					vipHeader.setBackgroundDrawable(new BitmapDrawable(myBitmap));
					vipHeader.setVisibility(View.VISIBLE);
				} 
			} else {
				 try {
					vipHeader.setBackgroundDrawable(Drawable.createFromStream(getResources().getAssets().open(filePath), filePath));
					vipHeader.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					vipHeader.setVisibility(View.GONE);
				}

			}
		}else {
			vipHeader.setVisibility(View.GONE);
		}
		favButton1 = (Button) findViewById(getResourceId("shoucang", "id"));
		titleBar = (LinearLayout) findViewById(getResourceId("textbiaoti_beijing", "id"));
		// An alpha of 180 out of 255 leaves the bar background partly see-through. The same value
		// is used for the other panels.
		titleBar.getBackground().setAlpha(180);
		titleBarBottom = (LinearLayout) findViewById(getResourceId("textbiaoti_beijing_xia", "id"));
		titleBarBottom.getBackground().setAlpha(180);
		downloadProgress = (ProgressBar) findViewById(getResourceId("jinduquan", "id"));
		downloadProgressText = (TextView) findViewById(getResourceId("jinduquan_text", "id"));
		downloadText = (TextView) findViewById(getResourceId("textbiaoti_xiazai", "id"));
		downloadText.setText("");
		downloadText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			
			}
		});
		favButton1.setText("");
		favButton1.setVisibility(View.VISIBLE);
		favButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		favButton2 = (Button) findViewById(getResourceId("shoucang2", "id"));
		favButton2.setText("");
		favButton2.setVisibility(View.VISIBLE);
		favButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Message r = new Message();
				r.what = 1;
				r.obj = "44";
				playerEventHandler.sendMessage(r);

			}
		});
		favButton3 = (Button) findViewById(getResourceId("shoucang3", "id"));
		favButton3.setText("");
		favButton3.setVisibility(View.VISIBLE);
		favButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Message r = new Message();
				r.what = 1;
				r.obj = "55";
				playerEventHandler.sendMessage(r);

			}
		});
		favButton5 = (Button) findViewById(getResourceId("shoucang5", "id"));
		favButton5.setText("");
		favButton5.setVisibility(View.VISIBLE);
		favButton5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		// This button saves a snapshot of the current frame through saveScreenshot.
		favButton4 = (Button) findViewById(getResourceId("shoucang4", "id"));
		favButton4.setVisibility(View.VISIBLE);
		favButton4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveScreenshot();

			}
		});
		playlistLayout = (LinearLayout) findViewById(getResourceId("candanliebiaoc_c", "id"));
		playlistLayout.getBackground().setAlpha(180);
		playlistView = (ListView) findViewById(getResourceId("caidanliebiao_c", "id"));
		playlistToggle = (TextView) findViewById(getResourceId("textbiaoti_jvqing", "id"));
		// The playlist panel takes a third of the screen width, for example 640 px on a 1920 px
		// display.
		playlistLayout.getLayoutParams().width = screenWidth / 3;
		playlistView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int index, long id) {
						// Switches to the tapped entry and closes the panel. The list position
						// equals the array index because buildListItems adds titles in order.
						playIndex(index);
						playlistLayout.setVisibility(View.GONE);
					}
				});

		videoHolder = (RelativeLayout) findViewById(getResourceId(
				"videoviewholder", "id"));
		playButton = (ImageButton) findViewById(getResourceId("play_btn", "id"));
		preButton = (ImageButton) findViewById(getResourceId("pre_btn", "id"));
		nextButton = (ImageButton) findViewById(getResourceId("next_btn", "id"));
		controlBar = (LinearLayout) findViewById(getResourceId("controlbar",
				"id"));
		preButton.setVisibility(View.GONE);
		mediaProgress = (SeekBar) findViewById(getResourceId("media_progress",
				"id"));
		timeTotal = (TextView) findViewById(getResourceId("time_total", "id"));
		timeCurrent = (TextView) findViewById(getResourceId("time_current",
				"id"));
		playlistToggle.setVisibility(View.GONE);
		// The playlist toggle appears only when there is more than one title.
		if (titles.length > 1) {
			playlistToggle.setVisibility(View.VISIBLE);
		}

		playlistItems = buildListItems(titles);
		playlistAdapter = new MenuAdapter(this, playlistItems);
		playlistView.setAdapter(playlistAdapter);
		menuButton = (TextView) findViewById(getResourceId("caidan", "id"));
		menuButton.setText("");
		menuLayout = (LinearLayout) findViewById(getResourceId(
				"candanliebiaoc", "id"));
		menuLayout.getBackground().setAlpha(180);
		gestureHint = (TextView) findViewById(getResourceId("jindutishitext",
				"id"));
		menuLayout.getLayoutParams().width = screenWidth / 5;
		menuLayout.setVisibility(View.GONE);
		titleView = (TextView) findViewById(getResourceId("textbiaoti1","id"));
		// Must run after playlistItems is built, because showTitle reads the title from it.
		showTitle(0);
		audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scaling by six lets one volume-drag unit be finer than one stream step, for example 15
		// steps become 90 units.
		maxVolume = maxVolume * 6;
		LinearLayout batteryTimeLayout =(LinearLayout) findViewById(getResourceId("shijianjindu", "id"));
		timeText =(TextView) findViewById(getResourceId("dianliang", "id"));
		batteryText =(TextView) findViewById(getResourceId("dianliang2", "id"));
		batteryBar =(LinearLayout) findViewById(getResourceId("dianliang3", "id"));
		minuteText =(TextView) findViewById(getResourceId("fenzhong", "id"));
		minuteText.setText(formatClock(":"));
		nextButton2 = (ImageButton) findViewById(getResourceId("next_btn2", "id"));
		nextButton2.setOnClickListener(new View.OnClickListener() {

			@Override 
			public void onClick(View view) {
				playNext();
			}
		});

		// orientationMode is kept up to date by onConfigurationChanged. In portrait (0) a tap
		// forces reverse landscape, and otherwise it requests sensor portrait.
		rotateButton = (Button) findViewById(getResourceId("hengshu", "id"));
		rotateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(orientationMode == 0){
				OkBdbf.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}else{
				OkBdbf.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			}
		});
		
		lockButton = (Button) findViewById(getResourceId("suoping", "id"));
		sideControlsLeft = (LinearLayout) findViewById(getResourceId("cebian_zuo", "id"));
		sideControlsRight = (LinearLayout) findViewById(getResourceId("cebian_you", "id"));
		lockButton.setOnClickListener(new LockClickListener(this));

		// Registered here and unregistered in onDestroy. The outgoing-call action is in the
		// filter, but onReceive acts only on battery changes.
		batteryReceiver = new BatteryReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		this.registerReceiver(batteryReceiver, intentFilter);
		
		
		if (showNextButton) {
			nextButton2.setVisibility(View.VISIBLE);
		} else {
			nextButton2.setVisibility(View.GONE);
		}
		
		
		if (pauseStyle) {
			favButton2.setBackgroundResource(getResourceId("pause_btn_shocz_apy_style", "drawable"));
		}else{
			favButton2.setBackgroundResource(getResourceId("pause_btn_shoc_apy_style", "drawable"));
		}
		
		if (showButton3) {
			favButton3.setVisibility(View.VISIBLE);
		} else {
			favButton3.setVisibility(View.GONE);
		}
		if (showButton2) {
			favButton2.setVisibility(View.VISIBLE);
		} else {
			favButton2.setVisibility(View.GONE);
		}
		
		if (showButton1) {
			favButton1.setVisibility(View.VISIBLE);
		} else {
			favButton1.setVisibility(View.GONE);
		}
		
		if (showLayout) {
			batteryTimeLayout.setVisibility(View.VISIBLE);
		} else {
			batteryTimeLayout.setVisibility(View.GONE);
		}
		
		if (showButton5) {
			favButton5.setVisibility(View.VISIBLE);
		} else {
			favButton5.setVisibility(View.GONE);
		}
		
		if (showRotateButton) {
			rotateButton.setVisibility(View.VISIBLE);
		}else{
			rotateButton.setVisibility(View.GONE);
		}
		

		startVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Scaled starting volume, for example stream volume 10 becomes 60.
		maxVolumeScaled = startVolume * 6;

		float factor = 1.0f;

		// The initial brightness comes from the system setting (0 to 255) as a fraction; if the
		// setting is missing, it starts from full brightness.
		try {
			factor = Settings.System.getInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) * 1.0f / 255.0f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();

		}

		// Brightness is held as 0 to 100, for example a system value of 128 gives a factor of
		// about 0.502 and a level of 50.
		brightnessLevel = (int) (factor * 100);

		startBrightness = (int) (factor * 100);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// When playing, a tap pauses and stops the tick. After an exit or while idle, it
				// reloads the entry from scratch and shows the spinner. Otherwise it resumes,
				// restarts the tick and schedules the controls to hide after 3 s.
				if (videoView != null) {
					if (videoView.isPlaying()) {
						videoView.pause();
						progressHandler.removeMessages(1);
					} else {
						if (mode == STATE_EXIT
								|| playerStatus == PlayerState.PLAYER_IDLE) {
							controlHideHandler.removeMessages(1);
							restartPlayback();
							Toast.makeText(OkBdbf.this,
									"加载中，请稍候", 1500).show();
							uiHandler.sendEmptyMessageDelayed(1, 0);
						} else if (!videoView.isPlaying()) {
							progressHandler.sendEmptyMessage(1);
							videoView.resume();
							controlHideHandler.removeMessages(1);
							controlHideHandler.sendEmptyMessageDelayed(1, 3000);
						}
					}
				}

			}
		});

		// Opening the playlist cancels the pending auto-hide so the panel stays visible.
		playlistToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playlistLayout.setVisibility(View.VISIBLE);
				controlHideHandler.removeMessages(1);
			}
		});

		// Opening the menu also cancels the auto-hide and reports code "33" to the host handler.
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				menuLayout.setVisibility(View.VISIBLE);
				controlHideHandler.removeMessages(1);

				Message r = new Message();
				r.what = 1;
				r.obj = "33";
				playerEventHandler.sendMessage(r);
			}
		});

		preButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Steps back one entry, never below index 0. The button itself is hidden in
				// onCreate.
				if (currentIndex > 0) {
					videoView.stopPlayback();
					playIndex(currentIndex - 1);

				}

			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				playNext();
			}
		});
		SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean isFromUser) {

				// Only drags by the user seek, and only while playing. The bar's max is the video
				// duration, so progress is already in player units.
				if (isFromUser) {

					if (videoView != null && videoView.isPlaying()) {
						videoView.showCacheInfo(true);
						videoView.seekTo(progress);
					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		};
		mediaProgress.setOnSeekBarChangeListener(seekListener);

		// The activity itself receives the prepared, completion, error, info and buffer callbacks.
		videoView = (BVideoView) findViewById(getResourceId("video_view", "id"));
		// 注册listener
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnInfoListener(this);
		videoView.setOnPlayingBufferCacheListener(this);
		videoView.setVideoScalingMode(BVideoView.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		// 0：硬解码，1：软解码
		videoView.setDecodeMode(hardwareDecode ? BVideoView.DECODE_HW : BVideoView.DECODE_SW);
		// PlaybackHandler may block while it waits for the player to go idle, so it runs on this
		// background thread rather than the UI thread. It has to exist before onResume calls
		// restartPlayback.
		eventThread = new HandlerThread("event handler thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		eventThread.start();
		playbackHandler = new PlaybackHandler(eventThread.getLooper());

	}

	/**
	 * Builds one map per title with key "biaoti" for the text and "colo" for the color,
	 * highlighting currentIndex. In the same loop it sets the previous and next buttons from
	 * currentIndex. An empty array returns an empty list and leaves the buttons untouched.
	 */
	private List<Map<String, Object>> buildListItems(String[] titles) {

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("biaoti", titles[i]);
			if (currentIndex == i) {
				item.put("colo", "#00d2ff");
			} else {
				item.put("colo", "#FFFFFF");
			}
			if (currentIndex <= 0) {
				preButton.setVisibility(View.GONE);
			}
			if (currentIndex < urls.length - 1) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.GONE);
			}
			items.add(item);
		}

		return items;
	}

	/**
	 * Callers pass an index inside the arrays. playState becomes SWITCH so the completion from
	 * stopping the old entry does not finish the activity. savedPosition is loaded before
	 * restartPlayback because PlaybackHandler reads it. The adapter is rebuilt to move the
	 * highlight.
	 */
	public final void playIndex(int index) {
		currentIndex = index;
		currentUrl = urls[currentIndex];
		customHeader = cookies[currentIndex];
		playState = STATE_SWITCH;
		showTitle(index);
		currentTitle = titleList[currentIndex];
		savedPosition = loadSavedPosition(currentTitle);
		restartPlayback();
		playlistItems = buildListItems(titles);
		playlistAdapter = new MenuAdapter(this, playlistItems);
		playlistView.setAdapter(playlistAdapter);

	}

	/**
	 * Recreates the path one segment at a time. For "/sdcard/截图" the split gives "", "sdcard" and
	 * "截图", so "/sdcard" and then "/sdcard/截图" are made if missing. The result reflects only the
	 * last mkdir attempted, and it is true when nothing had to be made.
	 */
	private static boolean createDirectories(String fileName) {
		String frontBase = "";
		String[] dirs = fileName.split("/");
		frontBase = dirs[0];
		boolean worked = true;
		if (dirs.length > 0) {
			for (int x = 1; x < dirs.length; x++) {
				frontBase += "/" + dirs[x];
				File newDir = new File(frontBase);
				if (!newDir.exists()) {
					worked = newDir.mkdir();
				}
			}
		}
		return worked;
	}

	/**
	 * Writes the current frame as a PNG named from the current date and time into the folder, then
	 * sends what 2 with the path to screenshotHandler. When takeSnapshot returns null, nothing is
	 * written or sent.
	 */
	public final void saveScreenshot() {
		String savePath = "/sdcard/截图";
		File file = new File(savePath);
		boolean exists = file.exists();
		if (exists) {
			exists = file.isDirectory();
		}
		if (!exists) {
			createDirectories(savePath);
		}
		// Time.month counts from 0, so 1 is added for the file name.
		Time dateTime = new Time();
		dateTime.setToNow();
		// Date and time parts are zero-padded, so two different seconds never give the same name.
		String datePart = String.format("%d%02d%02d", dateTime.year, dateTime.month + 1,
				dateTime.monthDay);
		Time clockTime = new Time();
		clockTime.setToNow();
		String timePart = String.format("%02d%02d%02d", clockTime.hour, clockTime.minute,
				clockTime.second);
		String screenshotPath = savePath + "/Img_"
				+ datePart + "_"
				+ timePart + ".png";
		Bitmap bitmap = null;
		if ((bitmap = videoView.takeSnapshot()) != null) {
			File myCaptureFile = new File(screenshotPath);
			try {
				myCaptureFile.createNewFile();
			} catch (IOException e1) {
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(myCaptureFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Message r = new Message();
			r.what = 2;
			r.obj = screenshotPath;
			screenshotHandler.sendMessage(r);
		}
	}

	String currentTitle;

	/**
	 * Shows the title stored in the list item. An index out of range is caught and logged, and the
	 * old title stays.
	 */
	private void showTitle(int at) {
		try {
			titleView.setText((String) playlistItems.get(at).get("biaoti"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Does nothing when the current entry is the last one.
	 */
	protected final void playNext() {
		if (currentIndex < urls.length - 1) {
			playIndex(currentIndex + 1);
		}
	}

	/**
	 * Treats the value as seconds and drops the hour part when it is zero. For example 3725 gives
	 * "01:02:05" and 125 gives "02:05".
	 */
	private static String formatTime(int position) {
		int hour = position / 3600;
		int minutes = (position % 3600) / 60;
		int seconds = position % 60;
		return hour != 0 ? String.format("%02d:%02d:%02d", hour, minutes,
				seconds) : String.format("%02d:%02d", minutes, seconds);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused the screen may turn off again. A playing stream is stopped after its
		// position is saved. SWITCH keeps the resulting completion from finishing the activity,
		// and onResume restarts at savedPosition.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (playerStatus == PlayerState.PLAYER_PLAYING) {
			playState = STATE_SWITCH;
			savedPosition = videoView.getCurrentPosition();
			savePosition();
			videoView.stopPlayback();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		CharSequence title = titleView.getText();
		// The title text is set in onCreate, so a restart happens only after setup has shown a
		// title.
		if (title.toString().length() > 0) {
			restartPlayback();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float posx = event.getX();
		float posy = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// While locked, every touch is ignored. The gesture state below is captured only on a
			// new touch-down.
			if (locked)
				break;
			touchDownTime = System.currentTimeMillis();

			duration = videoView.getDuration();
			try {
				startPosition = videoView.getCurrentPosition();
			} catch (Exception e) {
				e.printStackTrace();
				startPosition = 0;
			}
			// 手势模式：1 未确定，2 调节进度，3 调节亮度，4 调节音量
			gestureMode = 1;
			touchDownX = posx;
			touchDownY = posy;
			startVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Captures the starting volume on the scaled range so the move handler can offset it.
			startVolumeScaled = startVolume * 6;
			try {
				Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException ex) {
				ex.printStackTrace();
			}
			touchStartY = posy;

			break;
		case MotionEvent.ACTION_UP:
			if (locked)
				break;
			gestureHint.setVisibility(View.INVISIBLE);
			// For seek (2) the seek is applied only on release. For brightness (3) the reached
			// level becomes the base for the next drag. Volume (4) was already applied while
			// moving. A touch that never chose a mode counts as a tap and toggles the controls.
			switch (gestureMode) {
			case 2:
				videoView.seekTo(seekTarget);
				break;
			case 3:
				startBrightness = brightnessLevel;
				break;
			case 4:
				break;
			default:
				boolean show = !controlsVisible;
				if (show) {
					controlHideHandler.removeMessages(1);
					controlHideHandler.sendEmptyMessageDelayed(1, 3000);
					controlBar.setVisibility(View.VISIBLE);
				} else {
					controlHideHandler.removeMessages(1);
					menuLayout.setVisibility(View.GONE);
					playlistLayout.setVisibility(View.GONE);
					controlBar.setVisibility(View.INVISIBLE);
				}
				controlsVisible = show;
				break;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (locked)
				break;
			float absx = Math.abs(posx - touchDownX);
			float absy = Math.abs(posy - touchDownY);
			if (gestureMode == 1) {
				// Movement past 50 px picks the mode, and only once per touch because this check
				// runs only while the mode is 1. A horizontal drag seeks, a vertical drag in the
				// left quarter sets brightness and one in the right quarter sets volume. A
				// vertical drag in the middle stays 1 and acts as a tap on release.
				if (absx > 50 && absy < 50) {
					gestureMode = 2;
				}
				if (absx < 50 && absy > 50 && touchDownX < screenWidth * 0.25) {
					gestureMode = 3;
				}
				if (absx < 50 && absy > 50 && touchDownX > screenWidth * 0.75) {
					gestureMode = 4;
				}
			}
			switch (gestureMode) {
			case 2:
				// Dragging the full screen width moves 30% of the duration. For example width
				// 1000, duration 3600 and a 500 px drag add 540 to startPosition, and the result
				// is clamped to 0 through duration.
				seekTarget = (int) (float) ((posx - this.touchDownX)
						/ screenWidth * duration * 0.3 + startPosition);
				if (seekTarget < 0)
					seekTarget = 0;
				if (seekTarget > duration)
					seekTarget = duration;
				gestureHint.setVisibility(View.VISIBLE);
				gestureHint.setText(formatTime(seekTarget) + '/'
						+ formatTime(duration));
				break;
			case 3:
				// Dragging up raises the level, and a full-height drag equals 100 points. The
				// level is clamped to 7 through 100. The hint maps 7 to 100 onto 0 to 100%, so a
				// level of 53 shows (46*100)/93, which is 49%.
				float deltaY = (posy - touchStartY) * 100 / screenHeight;
				brightnessLevel = startBrightness - (int) deltaY;
				if (brightnessLevel > 100)
					brightnessLevel = 100;
				if (brightnessLevel < 7)
					brightnessLevel = 7;
				gestureHint.setVisibility(View.VISIBLE);
				int brightnessPercent = ((brightnessLevel - 7) * 100) / 93;
				gestureHint.setText("亮度：" + brightnessPercent + "%");
				setWindowBrightness(this, brightnessLevel);
				break;
			case 4:
				// A full-height drag moves 100 scaled units. With 15 steps (max 90) and a start of
				// 60, an upward half-screen drag reaches 110, which is clamped to 90. That shows
				// 100% and sets the stream to 90/6, which is 15.
				float deltaY2 = (posy - touchStartY) * 100 / screenHeight;
				maxVolumeScaled = startVolumeScaled - (int) deltaY2;
				if (maxVolumeScaled > maxVolume)
					maxVolumeScaled = maxVolume;
				if (maxVolumeScaled < 0)
					maxVolumeScaled = 0;
				gestureHint.setVisibility(View.VISIBLE);
				int volumePercent = ((maxVolumeScaled * 100) / maxVolume);
				gestureHint.setText("音量：" + volumePercent + "%");
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolumeScaled / 6, 0);
				break;
			default:
				break;
			}
			break;
		}
		return true;
	}

	/**
	 * Clamps to 0 through 100 and sets only this window's brightness as a fraction, for example 50
	 * becomes 0.5. The system setting is left unchanged.
	 */
	private void setWindowBrightness(Activity activity, int brightness) {
		if (brightness < 0) {
			brightness = 0;
		}
		if (brightness > 100) {
			brightness = 100;
		}
		if (activity != null) {
			WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
			attributes.screenBrightness = 1.0f * brightness / 100.0f;
			activity.getWindow().setAttributes(attributes);
			brightnessLevel = brightness;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Positions are stored under the title as key, so entries with the same title share one
	 * position. A missing key or any exception gives 0.
	 */
	private int loadSavedPosition(String title) {
		try {
			SharedPreferences playerPrefs = getSharedPreferences("liulanjindu",
					Context.MODE_PRIVATE);
			return playerPrefs.getInt(title, 0);
		} catch (Exception ex) {
		}
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		// quit stops the playback thread, and messages still queued on it are discarded.
		super.onDestroy();
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
		if (eventThread != null) {
			eventThread.quit();
		}
	}

	/**
	 * Stores the live position under the current title. Player errors are logged instead of being
	 * thrown.
	 */
	public final void savePosition() {

		try {
			savePlaybackProgress(currentTitle, videoView.getCurrentPosition());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Zero-pads hour and minute around the separator, for example 9:05 with ":" gives "09:05".
	 */
	public static String formatClock(String separator) {
		String hourPart = "";
		String minutePart = "";

		Time t = new Time();
		t.setToNow();
		int hour = t.hour;
		int minute = t.minute;

		if (hour < 10) {
			hourPart = "0" + hour;
		} else {
			hourPart = hour + "";
		}
		if (minute < 10) {
			minutePart = "0" + minute;
		} else {
			minutePart = minute + "";
		}
		return hourPart + separator + minutePart;
	}

	/**
	 * Always shows hours, treating the value as seconds, for example 59 gives "00:00:59".
	 */
	static void updateTimeText(TextView view, int seconds) {
		int hour = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int second = seconds % 60;
		view.setText(String.format("%02d:%02d:%02d", hour, minutes, second));
	}

	/**
	 * Levels above 10 use the normal drawable and a white text background, and lower levels switch
	 * to red. Charging replaces the drawable and forces the level to 1. The level is then clamped
	 * to 1 through 99 and turned into a layout weight for timeText.
	 */
	private void updateBattery(int status, int level) {
		int battery_level = level;
		if (level > 10) {
			batteryText.setBackgroundColor(Color.parseColor("#ffffff"));
			batteryBar.setBackgroundResource(getResourceId("play_ctrl_battery", "drawable"));
		}else {
			batteryText.setBackgroundColor(Color.parseColor("#FF0000"));
			batteryBar.setBackgroundResource(getResourceId("canduanxiang", "drawable"));
		}

		if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
			batteryBar.setBackgroundResource(getResourceId("play_ctrl_battery2", "drawable"));
			battery_level = 1;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int scale ;
		if (battery_level > 99) {
			scale = 99;
		}else {
			scale = battery_level;
		}
		if (scale <= 0) {
			scale = 1;
		}
		double persent =(double)  scale / 100;
		// This weight equals 100p/(1-p). Level 50 gives 50/0.5, which is 100. Level 80 gives
		// 80/0.2, which is 400. Level 1 gives about 1.01.
		params.weight = (float) ((100 - (100 * (1 - persent))) / (1 - persent));
		timeText.setLayoutParams(params);
	}

	public class BatteryReceiver extends BroadcastReceiver { 
	     @Override  
	    public void onReceive(Context context, Intent intent) {  
	         // Missing status or level extras default to 0, and updateBattery raises a level of 0
	         // to 1.
	         if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {  
	             int status = intent.getIntExtra("status", 0); 
	             int level = intent.getIntExtra("level", 0);  
	             intent.getIntExtra("temperature", 0);  
	             updateBattery(status, level);
	         }
	     }
	 }  
	//判断屏幕方向

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Records the new orientation in orientationMode, which the rotate button reads, and swaps
		// the button icon to match. The button is looked up again if the field is still null.
		super.onConfigurationChanged(newConfig);
		if(rotateButton == null){
			rotateButton = (Button) findViewById(getResourceId("hengshu", "id")); 
		}
	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    orientationMode = 1;
	    rotateButton.setBackgroundResource(getResourceId("video_rotate_land_btn_fg", "drawable"));
	}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		orientationMode = 0;
		 rotateButton.setBackgroundResource(getResourceId("video_rotate_protrait_btn_fg", "drawable"));
	}
}
	
	private BroadcastReceiver batteryReceiver;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press shows a hint. A second press within 2000 ms saves the position, stops
		// the player, sends what 1 to the host and finishes. For example presses at 0 and 3000 ms
		// only reset the counter, and the next press shows the hint again.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			backPressTimes++;
			if (backPressTimes == 1) {
				firstBackTime = System.currentTimeMillis();
				Toast.makeText(OkBdbf.this, "再按一次返回退出播放", 1500).show();
				return true;
			} else if (backPressTimes == 2) {
				secondBackTime = System.currentTimeMillis();

				if (secondBackTime - firstBackTime < 2000) {

					playState = STATE_EXIT;
					try {

						int position = videoView.getCurrentPosition();
						// A position within 10 units of the end is stored as 0, so the next open
						// starts from the beginning.
						if (position > videoView.getDuration() - 10) {
							savePlaybackProgress(currentTitle, 0);
						} else {
							savePlaybackProgress(currentTitle, position);
						}

						if (playerStatus != PlayerState.PLAYER_IDLE) {
							videoView.stopPlayback();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message r = new Message();
					r.what = 1;
					hostHandler.sendMessage(r);
					finish();
				}

				backPressTimes = 0;
				firstBackTime = 0;
				secondBackTime = 0;
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * commit writes synchronously, so the value is stored before finish runs.
	 */
	public final void savePlaybackProgress(String title, int position) {
		SharedPreferences playerPrefs = getSharedPreferences("liulanjindu", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = playerPrefs.edit();
		editor.putInt(title, position);
		editor.commit();
	}
	
	/**
	 * The only sender of the start message. It marks the switch so completion callbacks from the
	 * stop are ignored, and the actual start happens on the background thread.
	 */
	private void restartPlayback() {
		
		if (playerStatus != PlayerState.PLAYER_IDLE) {
			try {
				videoView.stopPlayback();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		playState = STATE_SWITCH;
		playbackHandler.sendEmptyMessage(0);
	}

	private PowerManager.WakeLock wakeLock = null;
	boolean controlsVisible = true;
	private TextView downloadText;
	BVideoView videoView = null;
	private PlaybackHandler playbackHandler;
	private HandlerThread eventThread;
	private final Object playerLock = new Object();
	private boolean hardwareDecode = false;

	/**
	 * Runs on eventThread. Message 0 stops any active stream, waits until the player is idle,
	 * applies the headers, path and saved position, and then starts playback.
	 */
	final class PlaybackHandler extends Handler {
		public PlaybackHandler(Looper looper) {
			super(looper);
		}
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (playerStatus != PlayerState.PLAYER_IDLE) {
					videoView.stopPlayback();
				}
				// If the player is not idle yet, block here until onCompletion or onError sets it
				// idle and calls notify; the status is read again under the lock, so a notify that
				// arrives before this wait begins is not missed.
				if (playerStatus != PlayerState.PLAYER_IDLE) {
					synchronized (playerLock) {
						try {
							while (playerStatus != PlayerState.PLAYER_IDLE)
								playerLock.wait();
							Log.v(TAG, "wait player status to idle");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				videoView.setUserAgent(null);
				videoView.setCustomHttpHeader(customHeader);
				videoView.setVideoPath(currentUrl);
				// The seek is requested before start. Clearing the field makes the next start
				// begin at 0 unless a position is loaded again.
				if (savedPosition > 0) {
					videoView.seekTo(savedPosition);
					savedPosition = 0;

				}
				videoView.showCacheInfo(false);
				uiHandler.sendEmptyMessageDelayed(1, 0);
				// Set to PREPARING before start is called, so a callback of the new item is not
				// overwritten; onPrepared later moves it to PLAYING, and onError or onCompletion
				// moves it back to IDLE.
				playerStatus = PlayerState.PLAYER_PREPARING;
				videoView.start();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Requests a new layout pass for the video container.
	 */
	static void refreshLayout(OkBdbf player) {
		player.videoHolder.requestLayout();
	}

	private final int messageStart = 0;
	private final int messageStop = 1;
	/**
	 * Static switches read in onCreate: one for the rotate button, one for the requested
	 * orientation.
	 */
	public static boolean showRotateButton = false;
	public static boolean landscapeMode = false;
	/**
	 * Buffering start shows the spinner and buffering end hides it. Other codes are ignored but
	 * still reported as handled.
	 */
	@Override
	public boolean onInfo(int what, int extra) {
		switch (what) {
		// 开始缓冲
		case BVideoView.MEDIA_INFO_BUFFERING_START:
			uiHandler.sendEmptyMessageDelayed(1, 0);
			break;
		// 缓冲结束
		case BVideoView.MEDIA_INFO_BUFFERING_END:
			uiHandler.sendEmptyMessageDelayed(2, 0);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onPlayingBufferCache(int percent) {
		// Passes the percentage as the message code to the UI-thread handler.
		bufferHandler.sendEmptyMessageDelayed(percent, 0);
	}

	@Override
	public boolean onError(int what, int extra) {
		Log.v(TAG, "onError");
		// Setting idle and notifying under the lock releases a PlaybackHandler that is waiting to
		// start the next stream.
		synchronized (playerLock) {
			playerStatus = PlayerState.PLAYER_IDLE;
			playerLock.notify();
		}
		mainHandler.post(new PlayErrorRunnable(this));
		// Stops the progress tick.
		progressHandler.removeMessages(1);
		return true;
	}

	@Override
	public void onCompletion() {
		Log.v(TAG, "onCompletion");
		synchronized (playerLock) {
			playerStatus = PlayerState.PLAYER_IDLE;
			playerLock.notify();
		}
		progressHandler.removeMessages(1);
		if (currentIndex < lastIndex && playState == STATE_PLAYING) {
			playNext();
		} else if (currentIndex != lastIndex || playState != STATE_PLAYING) {
			if (playState != STATE_SWITCH) {
				playState = STATE_EXIT;
				OkBdbf.this.finish();
			}
		} else if (redirectUrl == null || redirectUrl.length() < 2) {
			savePlaybackProgress(currentTitle, 0);
			Message r = new Message();
			r.what = 2;
			hostHandler.sendMessage(r);
			finish();
		}
	}

	@Override
	public void onPrepared() {
		Log.v(TAG, "onPrepared");
		playerStatus = PlayerState.PLAYER_PLAYING;
		progressHandler.sendEmptyMessage(1);
		controlHideHandler.removeMessages(1);
		controlHideHandler.sendEmptyMessageDelayed(1, 3000);
		playState = STATE_PLAYING;
		uiHandler.sendEmptyMessageDelayed(2, 0);
	}

	/**
	 * Current window brightness on a scale of 0 to 100. During a drag it stays within 7 to 100.
	 */
	int brightnessLevel;
	AudioManager audioService;
	
}
