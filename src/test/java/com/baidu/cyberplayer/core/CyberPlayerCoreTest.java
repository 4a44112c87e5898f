/*
 * Drives CyberPlayerCore directly against media registered with ShadowCyberPlayerCore. Each test
 * registers a 3000 ms, 640x360 clip, creates and inits a core whose callbacks append event names
 * to a list, prepares it with a surface, then polls that list for the expected event. The tests
 * cover playback timing, pause, seek and completion, the error codes for a missing or absent
 * source, and reading metadata without preparing.
 */
package com.baidu.cyberplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyberPlayerCoreTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A CopyOnWriteArrayList lets the callbacks append while await reads the list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private CyberPlayerCore core;

	@Before
	public void open() {
		// The clip is registered before the core is created, so it is known when prepare runs. Its
		// 3000 ms shows up as 3.0 seconds from getDuration and as 3000000 µs in the metadata.
		ShadowCyberPlayerCore.addMedia(CyberPlayerTest.CLIP, 3000, 640, 360);
		core = new CyberPlayerCore(context);
		core.init();
		core.setPreparedCallback(p -> events.add("prepared"));
		core.setSeekCompleteCallback(p -> events.add("seek complete"));
		core.setCompletionCallback(p -> events.add("completion"));
		core.setErrorCallback((p, what, extra) -> events.add("error " + what));
	}

	@After
	public void release() {
		core.release();
	}

	private void prepare(String path) {
		CyberPlayerSurface surface = new CyberPlayerSurface(context);
		core.setSurface(surface);
		HostWindow.createSurfaces(surface);
		core.setDataSource(path);
		core.prepareAsync();
	}

	/**
	 * Polls every 10 ms for up to 5 s. If the event never comes, the assertion message shows every
	 * event that did arrive.
	 */
	private void await(String event) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!events.contains(event) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	@Test
	public void playsARegisteredPath() throws Exception {
		prepare(CyberPlayerTest.CLIP);
		await("prepared");
		assertEquals(3.0, core.getDuration(), 0);
		assertEquals(640, core.getVideoWidth());
		assertEquals(360, core.getVideoHeight());

		core.start();
		assertTrue(core.isPlaying());
		Thread.sleep(300);
		double position = core.getCurrentPosition();
		// Playback follows wall-clock time, so 300 ms of playing must land between 0.25 s and 2.5
		// s.
		assertTrue("position " + position, position >= 0.25 && position < 2.5);

		core.pause();
		assertFalse(core.isPlaying());
		position = core.getCurrentPosition();
		Thread.sleep(100);
		// While paused, the position must not move over 100 ms.
		assertEquals(position, core.getCurrentPosition(), 0);

		// Seeking to 2.8 s leaves 0.2 s of the 3.0 s clip, so completion comes soon after the next
		// start.
		core.seekTo(2.8);
		await("seek complete");
		assertEquals(2.8, core.getCurrentPosition(), 0);

		core.start();
		await("completion");
		assertFalse(core.isPlaying());
	}

	@Test
	public void reportsAnUnknownPath() throws Exception {
		prepare("/sdcard/Movies/missing.mp4");
		// An unregistered path reports error 302 and never reports prepared.
		await("error 302");
		assertFalse(events.contains("prepared"));
	}

	@Test
	public void preparesAgainAfterAPrepareWithoutSource() throws Exception {
		// A null source reports 301, and the same core must still prepare a registered path
		// afterwards.
		prepare(null);
		await("error 301");
		prepare(CyberPlayerTest.CLIP);
		await("prepared");
	}

	@Test
	public void readsTheMetaDataOfARegisteredPath() {
		// readMetaData returns null for an unregistered path.
		core.configure(0, 0, 0);
		CBMetaData metaData = core.readMetaData(CyberPlayerTest.CLIP);
		assertEquals(3000000, metaData.getDurationUs());
		assertEquals(640, metaData.getWidth());
		assertEquals(360, metaData.getHeight());
		assertNull(core.readMetaData("/sdcard/Movies/missing.mp4"));
	}
}
