/*
 * Tests CyberPlayer and PlayerEngine in both decode modes. Hardware mode runs on Robolectric's
 * ShadowMediaPlayer. Media info is registered there per path, and its events are delivered on the
 * main looper, so await idles that looper. idleFor advances the looper's clock, which makes
 * positions exact millisecond values. Software mode uses ShadowCyberPlayerCore, as
 * CyberPlayerCoreTest does. Thread-level tests pause and step the player's own looper to control
 * exactly when its queued steps run.
 */
package com.baidu.cyberplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CyberPlayerTest {
	/**
	 * Package-visible so that CyberPlayerCoreTest registers and plays the same path.
	 */
	static final String CLIP = "/sdcard/Movies/clip.mp4";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private CyberPlayer player;

	@After
	public void release() {
		// The engine test never calls open, so player can still be null here.
		if (player != null) {
			player.release();
		}
	}

	/**
	 * Sets the decode mode before the data source and leaves the choice of when to prepare to the
	 * caller.
	 */
	private CyberPlayer open(int decodeMode, String path) throws Exception {
		player = new CyberPlayer(context);
		player.setDecodeMode(decodeMode);
		player.setOnPreparedListener(p -> events.add("prepared"));
		player.setOnSeekCompleteListener(p -> events.add("seek complete"));
		player.setOnCompletionListener(p -> events.add("completion"));
		player.setOnErrorListener((p, what, extra) -> events.add("error " + what));
		player.setDataSource(path);
		return player;
	}

	/** Runs the main looper, where Robolectric's MediaPlayer reports, until the event has come. */
	private void await(String event) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!events.contains(event) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	@Test
	public void hardwareDecodingPlaysARegisteredPath() throws Exception {
		// A 3000 ms medium with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(3000, 0));
		open(CyberPlayer.DECODE_HW, CLIP).prepareAsync();
		await("prepared");
		player.start();
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The clock was advanced by exactly 1000 ms, so the position is exact rather than
		// approximate.
		assertEquals(1000, player.getCurrentPositionInMsecs(), 0);
		assertEquals(3.0, player.getDuration(), 0);

		player.pause();
		assertFalse(player.isPlaying());
		player.seekTo(2.5);
		await("seek complete");
		assertEquals(2500, player.getCurrentPositionInMsecs(), 0);

		player.start();
		// 600 ms from 2500 ms passes the 3000 ms end, so completion follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		await("completion");
		assertFalse(player.isPlaying());
		// Once playback has completed, getDuration reads 0.
		assertEquals(0, player.getDuration(), 0);
	}

	@Test
	public void hardwareDecodingReportsAnUnregisteredPath() throws Exception {
		// as on a device, a MediaPlayer refuses a call in a state it cannot be in
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		open(CyberPlayer.DECODE_HW, "/sdcard/Movies/missing.mp4").prepareAsync();
		// The missing path yields MEDIA_ERROR_UNKNOWN rather than prepared.
		await("error " + CyberPlayer.MEDIA_ERROR_UNKNOWN);
		assertFalse(events.contains("prepared"));
		// start after a failed prepare must leave the player not playing.
		player.start();
		assertFalse(player.isPlaying());
	}

	/** The player's own thread, where the sniff step queues the prepare step. */
	private static ShadowLooper playerThread() {
		// More than one thread can carry this name. The highest id picks the most recently created
		// one, which belongs to the player just opened.
		Thread thread = Thread.getAllStackTraces().keySet().stream()
			.filter(t -> t.getName().equals("player event handler thread"))
			.max(Comparator.comparingLong(Thread::getId)).get();
		return shadowOf(((HandlerThread) thread).getLooper());
	}

	@Test
	public void stopOrResetAfterTheSniffCancelsThePrepareStep() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(3000, 0));
		open(CyberPlayer.DECODE_HW, CLIP);
		ShadowLooper thread = playerThread();
		// Runs the same check once with stop and once with reset. The paused looper holds back the
		// prepare step that the sniff queues; the cancel call runs before that step; then the
		// queue is drained. Prepared must still be absent after 100 ms on the main looper.
		// Afterwards, a plain prepareAsync must still succeed.
		for (Runnable cancel : new Runnable[] {player::stop, player::reset}) {
			thread.pause();
			player.prepareAsync();
			// the sniff, which queues the prepare step
			thread.runOneTask();
			cancel.run();
			thread.unPause();
			thread.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertFalse(events.contains("prepared"));
		}
		player.prepareAsync();
		await("prepared");
	}

	@Test
	public void releaseWaitsForThePrepareStepUnderWay() throws Exception {
		CountDownLatch opening = new CountDownLatch(1);
		// a source that takes a while to open
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opening.countDown();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		AtomicReference<ShadowMediaPlayer> system = new AtomicReference<>();
		// Keeps the shadow of the MediaPlayer the player creates, so its final state can be read.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> system.set(shadow));
		open(CyberPlayer.DECODE_HW, "http://media.example/slow.mp4").prepareAsync();
		assertTrue(opening.await(5, TimeUnit.SECONDS));
		player.release();
		// 600 ms covers the 300 ms open. The MediaPlayer must then be in END, which shows release
		// waited for the step and then released it.
		Thread.sleep(600);
		assertEquals(ShadowMediaPlayer.State.END, system.get().getState());
	}

	@Test
	public void softwareDecodingWithoutKeysIsRefusedByTheLicenceCheck() throws Exception {
		ShadowCyberPlayerCore.addMedia(CLIP, 3000, 640, 360);
		// Empty keys for the licence check.
		CyberPlayer.setBAEKey("", "");
		open(CyberPlayer.DECODE_SW, CLIP);
		CyberPlayerSurface surface = new CyberPlayerSurface(context);
		player.setDisplay(surface);
		HostWindow.createSurfaces(surface);
		player.prepareAsync();
		await("prepared");
		// the stream's bitrate, as the native core reports it
		CyberPlayerCore.ReceiverValue_callback(800, 19);
		// The reported 800 comes back unchanged through getDuration(2).
		assertEquals(800, player.getDuration(2), 0);

		player.start();
		// With the check refused, start neither plays nor moves the position over 300 ms, and no
		// completion is reported.
		assertFalse(player.isPlaying());
		Thread.sleep(300);
		assertEquals(0, player.getCurrentPositionInMsecs(), 0);
		assertFalse(events.contains("completion"));
	}

	@Test
	public void engineReportsMillisecondsAndOutlivesItsPlayer() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// An engine with empty keys and null for its last two arguments. It is built without a
		// CyberPlayer.
		PlayerEngine engine = new PlayerEngine(context, "", "", null, null);
		engine.setDecodeMode(CyberPlayer.DECODE_HW);
		engine.setDataSource(CLIP);
		// playback starts once prepared
		for (int i = 0; i < 500 && !engine.isPlaying(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// getCurrentPositionInMsec and getDurationMs report whole milliseconds: 1000 after the
		// advanced second, and 3000 for the registered medium.
		assertEquals(1000, engine.getCurrentPositionInMsec());
		assertEquals(3000, engine.getDurationMs());
		engine.pause();
		assertFalse(engine.isPlaying());
		engine.resume();
		assertTrue(engine.isPlaying());

		engine.release();
		// Calling a setter after release must not throw; the test passes if it returns.
		engine.setVideoScalingMode(CyberPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
	}
}
