/*
 * Drives the OkBdbf activity through Robolectric the way an embedding app would: an intent with
 * isHW and the URL, title and cookie arrays, and four static handlers whose messages are recorded
 * in host as the handler name and message what, plus the object when there is one. Media are
 * registered with Robolectric's media player shadow for hardware decoding and with
 * ShadowCyberPlayerCore for software decoding. The clock moves only when run advances the main
 * looper, 100 ms at a time with real sleeps for the player threads, and until repeats run until a
 * condition holds, failing with a summary of the player state.
 */
package com.norbeza.baidu.BdVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.cyberplayer.core.HostWindow;
import com.baidu.cyberplayer.core.ShadowCyberPlayerCore;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/** OkBdbf started as the embedding app starts it, playing media registered with the host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class OkBdbfTest {
	/**
	 * open derives titles from the last path segment, so these play as a.mp4, b.mp4 and gone.mp4.
	 */
	static final String A = "http://media.example/a.mp4", B = "http://media.example/b.mp4", BAD = "http://media.example/gone.mp4";
	final List<String> host = new CopyOnWriteArrayList<>();
	ActivityController<OkBdbf> controller;
	OkBdbf screen;

	@Before
	public void setUp() {
		// A lasts 20 s and B 4 s for hardware playback; only A is known to the software core
		// unless a test adds B.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(20000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(4000, 0));
		ShadowCyberPlayerCore.addMedia(A, 20000, 640, 360);
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(4000, 0);
		// The error fires 100 ms into BAD's playback with MEDIA_ERROR_IO as its extra.
		broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BAD), broken);
		// frames wait for the clock instead of moving it
		ShadowChoreographer.setPaused(true);
		// Starting brightness for the gesture test, which drags it up to full.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		OkBdbf.hostHandler = recording("host");
		OkBdbf.screenshotHandler = recording("screenshot");
		OkBdbf.playerEventHandler = recording("event");
		OkBdbf.statusHandler = recording("status");
	}

	Handler recording(String name) {
		// Records, e.g., "host 3" or "screenshot 2" followed by a file path.
		return new Handler(Looper.getMainLooper(), msg -> host.add(name + " " + msg.what + (msg.obj == null ? "" : " " + msg.obj)));
	}

	OkBdbf open(boolean hardware, String... urls) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OkBdbf.class).putExtra("isHW", hardware);
		if (urls.length > 0) {
			String[] titles = new String[urls.length], cookies = new String[urls.length];
			for (int i = 0; i < urls.length; i++) {
				// The URL of A becomes "a.mp4", the same key under which liulanjindu holds saved
				// positions.
				titles[i] = urls[i].substring(urls[i].lastIndexOf('/') + 1);
				cookies[i] = "";
			}
			// The three arrays run in parallel, one entry per URL; with no URLs none are added and
			// the activity finishes during create.
			intent.putExtra("dizhi", urls).putExtra("biaoti", titles).putExtra("cookie", cookies);
		}
		controller = Robolectric.buildActivity(OkBdbf.class, intent).create();
		// A screen that finished in create is not taken further through the lifecycle.
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible();
		// Each call replaces screen and controller; the previous activity is not destroyed here.
		return screen = controller.get();
	}

	/** Runs the app's looper and the player threads for the given time of the shared clock. */
	void run(long ms) throws InterruptedException {
		// E.g. run(2000) takes 20 steps: 2000 ms of looper time and about 1000 ms of real sleep.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Repeated at each step so views attached since the last step also get surfaces.
			HostWindow.createSurfaces(screen.getWindow().getDecorView());
			Thread.sleep(50);
		}
	}

	void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds of run(100), 30 s of looper time.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			run(100);
		// The failure message shows the host messages, player status, playing flag and position.
		assertTrue(host + " status " + screen.playerStatus + " playing " + screen.videoView.isPlaying() + " at " + screen.videoView.getCurrentPosition(), condition.getAsBoolean());
	}

	View view(String id) {
		// Ids are resolved by name through the activity's own getResourceId.
		return screen.findViewById(screen.getResourceId(id, "id"));
	}

	void touch(int action, float x, float y) {
		// Events go straight to the activity's onTouchEvent, not through the view tree; downTime
		// and metaState are 0.
		screen.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void opensAPlaylistAndPlaysTheFirstItemFromItsSavedPosition() throws Exception {
		// Without URLs the activity finishes at once and sends host what 3 alone.
		screen = open(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[host 3]", host.toString());
		assertTrue(screen.isFinishing());
		controller.destroy();

		// Saves position 5 for a.mp4; positions in these tests are whole seconds, as the time text
		// check below shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("liulanjindu", 0).edit().putInt("a.mp4", 5).commit();
		open(true, A, B);
		until(() -> screen.videoView.isPlaying());
		// Playback starts from the saved position, not from zero.
		assertTrue(screen.videoView.getCurrentPosition() >= 5);
		assertEquals("a.mp4", ((android.widget.TextView) view("textbiaoti1")).getText().toString());
		assertEquals(View.VISIBLE, view("textbiaoti_jvqing").getVisibility());

		open(false, A, B);
		run(2000);
		assertFalse("software decoding stops at the licence check", screen.videoView.isPlaying());
		// the software core is prepared all the same, and gives the snapshot
		// (both screenshots below are taken within one second, so they get one name)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 - ShadowSystem.currentTimeMillis() % 1000));
		view("shoucang4").performClick();
		run(100);
		// substring(13) drops "screenshot 2 " (13 characters), leaving the path; with no such
		// message the path is "none", whose length reads 0, and the assertion fails showing host.
		String shot = host.stream().filter(m -> m.startsWith("screenshot 2 ")).findFirst().orElse("screenshot 2 none").substring(13);
		assertTrue(host.toString(), new File(shot).length() > 0);
		// Frees the name so that a folder can take it.
		new File(shot).delete();
		// one that cannot be written (a folder has its name) is not reported
		new File(shot).mkdir();
		view("shoucang4").performClick();
		new File(shot).delete();
		run(100);
		// Still only the first screenshot 2 message.
		assertEquals(1, host.stream().filter(m -> m.startsWith("screenshot 2 ")).count());
	}

	@Test
	public void playButtonProgressAndSeekBarFollowPlayback() throws Exception {
		open(true, A, B);
		until(() -> screen.videoView.isPlaying());
		run(2000);
		// 20000 ms gives a maximum of 20, so the bar counts seconds.
		assertEquals(20, screen.mediaProgress.getMax());
		assertTrue(screen.mediaProgress.getProgress() >= 2);
		// The current time text is HH:MM:SS of the position, e.g. position 2 gives "00:00:02".
		assertEquals(String.format("00:00:%02d", screen.videoView.getCurrentPosition()), screen.timeCurrent.getText().toString());
		assertEquals("00:00:20", screen.timeTotal.getText().toString());

		// Pausing takes effect within the click, with no looper run in between.
		screen.playButton.performClick();
		assertFalse(screen.videoView.isPlaying());
		screen.playButton.performClick();
		until(() -> screen.videoView.isPlaying());

		// Reported as a user change (fromUser true) to 15 s.
		shadowOf(screen.mediaProgress).getOnSeekBarChangeListener().onProgressChanged(screen.mediaProgress, 15, true);
		until(() -> screen.videoView.getCurrentPosition() >= 15);
	}

	/**
	 * Reads a private field of the current screen by reflection; used for the playback thread and
	 * its lock.
	 */
	Object field(String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = OkBdbf.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	@Test
	public void aCompletionBeforeThePlaybackThreadWaitsStillLetsTheNextItemLoad() throws Exception {
		ShadowCyberPlayerCore.addMedia(B, 4000, 640, 360);
		open(false, A, B);
		until(() -> screen.playerStatus == OkBdbf.PlayerState.PLAYER_PLAYING);
		// software decoding's stop reports nothing, so the switch waits for the player's completion;
		// here it comes while the playback thread is held on its way to that wait
		Thread playback = (Thread) field("eventThread");
		// While the test holds playerLock, the playback thread cannot get past it.
		synchronized (field("playerLock")) {
			screen.playNext();
			// BLOCKED means waiting to enter a monitor, here playerLock; the loop waits up to 250
			// × 20 ms = 5 s for it.
			for (int i = 0; i < 250 && playback.getState() != Thread.State.BLOCKED; i++)
				Thread.sleep(20);
			// The completion arrives while the lock is still held, before the playback thread can
			// start waiting for it.
			screen.videoView.onCompletion();
		}
		// the playback thread goes on to load B
		until(() -> screen.playerStatus != OkBdbf.PlayerState.PLAYER_IDLE);
	}

	@Test
	public void nextPreviousPickAndCompletionMoveThroughThePlaylist() throws Exception {
		open(true, A, B);
		until(() -> screen.videoView.isPlaying());
		view("next_btn").performClick();
		until(() -> screen.currentIndex == 1 && screen.videoView.isPlaying());
		view("pre_btn").performClick();
		until(() -> screen.currentIndex == 0 && screen.videoView.isPlaying());
		android.widget.ListView list = (android.widget.ListView) view("caidanliebiao_c");
		// Picks list position 1, which is B.
		list.performItemClick(null, 1, 1);
		until(() -> screen.currentIndex == 1 && screen.videoView.isPlaying());
		assertEquals("b.mp4", screen.currentTitle);

		// B's 4 s play to the end; as the last item, its completion finishes the activity.
		until(screen::isFinishing);
		// Finishing at the end of the list sends host what 2.
		assertTrue(host.toString(), host.contains("host 2"));
		// The completed item's saved position is reset to 0.
		assertEquals(0, screen.getSharedPreferences("liulanjindu", 0).getInt("b.mp4", -1));
	}

	@Test
	public void gesturesSeekSetBrightnessAndVolumeAndTapTogglesControls() throws Exception {
		open(true, A, B);
		until(() -> screen.videoView.isPlaying());
		int w = screen.screenWidth, h = screen.screenHeight;

		// A horizontal drag over half the width, forward, must take the position to at least 3 s.
		touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		touch(MotionEvent.ACTION_MOVE, w, h / 2f);
		touch(MotionEvent.ACTION_UP, w, h / 2f);
		until(() -> screen.videoView.getCurrentPosition() >= 3);

		// An upward drag over 80% of the height on the left tenth raises brightness from 128 to
		// full, 1.0.
		touch(MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.9f);
		touch(MotionEvent.ACTION_MOVE, w * 0.1f, h * 0.1f);
		touch(MotionEvent.ACTION_UP, w * 0.1f, h * 0.1f);
		assertEquals(1.0f, screen.getWindow().getAttributes().screenBrightness, 0.01f);

		AudioManager audio = (AudioManager) screen.getSystemService(android.content.Context.AUDIO_SERVICE);
		// A downward drag on the right tenth lowers the music stream volume to 0.
		touch(MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.1f);
		touch(MotionEvent.ACTION_MOVE, w * 0.9f, h * 0.9f);
		touch(MotionEvent.ACTION_UP, w * 0.9f, h * 0.9f);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Three seconds untouched hide the controls; a tap shows them, and 3100 ms later they are
		// hidden again.
		run(3000);
		assertEquals(View.INVISIBLE, screen.controlBar.getVisibility());
		touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		touch(MotionEvent.ACTION_UP, w / 2f, h / 2f);
		assertEquals(View.VISIBLE, screen.controlBar.getVisibility());
		run(3100);
		assertEquals(View.INVISIBLE, screen.controlBar.getVisibility());
		// the bars' own toggles cancel the auto-hide when they hide their bar, and arm it when they show it
		for (View.OnClickListener toggle : new View.OnClickListener[] { new BottomBarClickListener(screen), new TopBarClickListener(screen) }) {
			toggle.onClick(null);
			assertFalse(screen.controlHideHandler.hasMessages(1));
			toggle.onClick(null);
			assertTrue(screen.controlHideHandler.hasMessages(1));
		}

		// While locked, a backward drag must not move the position back and a tap must not show
		// the controls.
		screen.lockButton.performClick();
		int at = screen.videoView.getCurrentPosition();
		touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		touch(MotionEvent.ACTION_MOVE, 0, h / 2f);
		touch(MotionEvent.ACTION_UP, 0, h / 2f);
		run(500);
		// At least the earlier position, since playback goes on during run(500).
		assertTrue(screen.videoView.getCurrentPosition() >= at);
		assertEquals(View.INVISIBLE, screen.controlBar.getVisibility());
		// Unlocking brings back the tap that shows the controls.
		screen.lockButton.performClick();
		touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		touch(MotionEvent.ACTION_UP, w / 2f, h / 2f);
		assertEquals(View.VISIBLE, screen.controlBar.getVisibility());
	}

	@Test
	public void batteryClockRotationAndBackKey() throws Exception {
		open(true, A);
		until(() -> screen.videoView.isPlaying());
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5).putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING);
		screen.sendBroadcast(battery);
		run(100);
		// Level 5 while discharging gives a red background (0xFFFF0000); level 80 below gives a
		// white one.
		assertEquals(0xFFFF0000, ((ColorDrawable) screen.batteryText.getBackground()).getColor());
		screen.sendBroadcast(battery.putExtra("level", 80));
		run(200);
		assertEquals(0xFFFFFFFF, ((ColorDrawable) screen.batteryText.getBackground()).getColor());
		// the level part takes the level's share of the bar
		int bar = screen.batteryBar.getWidth() - screen.batteryBar.getPaddingLeft() - screen.batteryBar.getPaddingRight();
		// E.g. an inner width of 200 px gives 160 px for the level part, within 1 px.
		assertEquals(0.8 * bar, screen.batteryText.getWidth(), 1);
		// The clock text matches formatClock with ":" as separator.
		assertEquals(OkBdbf.formatClock(":"), screen.minuteText.getText().toString());

		// From landscape the first press asks for reverse landscape; after the configuration
		// change reports landscape, the next press asks for sensor portrait.
		screen.rotateButton.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, screen.getRequestedOrientation());
		Configuration land = new Configuration(screen.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		screen.rotateButton.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.getRequestedOrientation());

		// Plays on before the back presses; the position saved on finishing is then expected to be
		// nonzero.
		run(2000);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// One back press alone does not finish; the second one does.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing through back sends host what 1 once the looper runs.
		assertTrue(host.toString(), host.contains("host 1"));
		assertNotEquals(0, screen.getSharedPreferences("liulanjindu", 0).getInt("a.mp4", 0));
	}

	@Test
	public void pauseSavesAndStopsAndResumeRestartsThere() throws Exception {
		open(true, A);
		until(() -> screen.videoView.isPlaying());
		run(3000);
		// Pausing the activity saves the position under a.mp4 and stops playback; resume must
		// start again at or after it.
		controller.pause();
		int saved = screen.getSharedPreferences("liulanjindu", 0).getInt("a.mp4", 0);
		assertTrue(saved >= 3);
		assertFalse(screen.videoView.isPlaying());
		controller.resume();
		until(() -> screen.videoView.isPlaying());
		assertTrue(screen.videoView.getCurrentPosition() >= saved);
		// the return button saves the position too, with the screen never touched
		new BackClickListener(screen).onClick(null);
		assertTrue(screen.isFinishing());
		// At least the earlier saved value, since playback has gone on.
		assertTrue(screen.getSharedPreferences("liulanjindu", 0).getInt("a.mp4", 0) >= saved);
	}

	@Test
	public void menuOptionsBufferingAndErrors() throws Exception {
		// BAD fails 100 ms in, and the screen is expected to move on to A at index 1.
		open(true, BAD, A);
		until(() -> screen.currentIndex == 1 && screen.videoView.isPlaying());
		// Opens the menu before its items are clicked.
		view("caidan").performClick();
		view("shoucang2").performClick();
		view("shoucang3").performClick();
		run(100);
		// Expected as event messages with what 1 and objects 33, 44 and 55.
		assertTrue(host.toString(), host.containsAll(List.of("event 1 33", "event 1 44", "event 1 55")));

		// 701 and 702 are MediaPlayer's buffering start and end info codes: 701 shows the download
		// progress with the cache percentage as text, and 702 makes it GONE.
		screen.onInfo(701, 0);
		screen.onPlayingBufferCache(40);
		run(100);
		assertEquals(View.VISIBLE, screen.downloadProgress.getVisibility());
		assertEquals("40%", screen.downloadProgressText.getText().toString());
		screen.onInfo(702, 0);
		run(100);
		assertEquals(View.GONE, screen.downloadProgress.getVisibility());

		// BAD is now last; moving on to it and its error ends the list, finishing with host what
		// 4.
		open(true, A, BAD);
		until(() -> screen.videoView.isPlaying());
		screen.playNext();
		until(screen::isFinishing);
		run(1000);
		assertTrue(host.toString(), host.contains("host 4"));
	}
}
