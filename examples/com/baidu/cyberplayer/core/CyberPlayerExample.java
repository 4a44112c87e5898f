/*
 * Runs four sessions in turn and releases each one before the next begins. The hardware session
 * moves on main-looper time. The software player and the core get real sleeps for their own
 * threads, without looper idles. One CyberPlayerSurface serves both the refused software player
 * and the core, and HostWindow.createSurfaces is called again after each of them attaches to it.
 * The last core is only configured and asked for metadata, and is never prepared.
 */
package com.baidu.cyberplayer.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays a registered clip with hardware decoding (Robolectric's MediaPlayer), tries software
 * decoding without keys (the licence check refuses start), plays the clip on the core itself with
 * its stand-in, and reads the clip's media information through the core.
 */
@RunWith(RobolectricTestRunner.class)
public class CyberPlayerExample {
	private static final String CLIP = "/sdcard/Movies/example.mp4";

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The core's shadow keeps its own entry of 1000 ms at 640x360, separate from MediaPlayer's
		// 2000 ms, so each engine reports its own numbers.
		ShadowCyberPlayerCore.addMedia(CLIP, 1000, 640, 360);

		CyberPlayer player = new CyberPlayer(context);
		player.setDecodeMode(CyberPlayer.DECODE_HW);
		player.setOnPreparedListener(p -> System.out.println("hw: prepared, duration " + p.getDuration() + " s"));
		player.setOnCompletionListener(p -> System.out.println("hw: completion"));
		player.setDataSource(CLIP);
		player.prepareAsync();
		// The sleep gives the player's thread real time, then idle() runs what it posted to the
		// main looper, such as the prepared callback.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		player.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		System.out.println("hw: playing " + player.isPlaying() + " at " + player.getCurrentPositionInMsecs() + " ms");
		// 800 + 1500 ms of looper time passes the 2000 ms end, so the completion listener prints
		// before release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		player.release();

		player = new CyberPlayer(context);
		player.setDecodeMode(CyberPlayer.DECODE_SW);
		CyberPlayerSurface surface = new CyberPlayerSurface(context);
		player.setDisplay(surface);
		HostWindow.createSurfaces(surface);
		player.setOnPreparedListener(p -> System.out.println("sw: prepared"));
		player.setDataSource(CLIP);
		player.prepareAsync();
		// Only real time is given here, because this path runs on the core's own threads rather
		// than on the looper.
		Thread.sleep(500);
		player.start();
		System.out.println("sw without keys: start refused, playing " + player.isPlaying());
		player.release();

		CyberPlayerCore core = new CyberPlayerCore(context);
		core.init();
		core.setCompletionCallback(c -> System.out.println("core: completion"));
		core.setSurface(surface);
		HostWindow.createSurfaces(surface);
		core.setDataSource(CLIP);
		core.prepareAsync();
		Thread.sleep(300);
		core.start();
		Thread.sleep(400);
		// Position and duration here are in seconds, unlike getCurrentPositionInMsecs in the
		// hardware session.
		System.out.println("core: playing " + core.isPlaying() + " at " + core.getCurrentPosition() + " s of "
				+ core.getDuration() + " s, " + core.getVideoWidth() + "x" + core.getVideoHeight());
		Thread.sleep(800);
		core.release();

		CyberPlayerCore info = new CyberPlayerCore(context);
		info.init();
		info.configure(0, 0, 0);
		// readMetaData takes the path directly, with no data source or surface set on this core.
		CBMetaData metaData = info.readMetaData(CLIP);
		// Microseconds, so the 1000 ms registration reads 1000000.
		System.out.println("media info: " + metaData.getDurationUs() + " us, " + metaData.getWidth() + "x"
				+ metaData.getHeight() + " " + metaData.getExtension());
		info.release();
	}
}
