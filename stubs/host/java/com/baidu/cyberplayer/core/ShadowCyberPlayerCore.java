package com.baidu.cyberplayer.core;

import java.nio.ByteBuffer;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for CyberPlayerCore's native decoder core (libcyberplayer-core.so, not in the
 * repository), run by Robolectric in place of the native methods. The host registers a media
 * description for a path with addMedia (duration, frame size). nativeInitpath opens it and reports
 * the frame size (callback index 12), native prepared (11) and prepared (5), or error (6) 301 for an
 * empty path and 302 for a path it does not know. Message 32778 toggles play/pause (4: 0 playing,
 * 1 paused); the position advances with real time while playing and completion (7) is reported at
 * the end; 32789 seeks (9, seek complete); 32779 stops (no play or seek until the next open).
 * Position, duration, width and height requests (32771, 32772, 32774, 32773) are answered on the
 * core's thread, as the native core does, once the asking getter waits for them. nativeGetMetaData
 * describes a registered path and nativeGetThumbnail gives its (black) first frame. Every report
 * goes through the core's own ReceiverValue_callback; the other native methods do nothing.
 */
@Implements(CyberPlayerCore.class)
public class ShadowCyberPlayerCore {
	/** path -> {duration in ms, width, height} */
	private static final Map<String, int[]> MEDIA = new ConcurrentHashMap<>();

	/** Registers a media the stand-in can play: its duration in milliseconds and frame size. */
	public static void addMedia(String path, int durationMs, int width, int height) {
		MEDIA.put(path, new int[] {durationMs, width, height});
	}

	/** Each test registers its own media, as with Robolectric's MediaPlayer. */
	@Resetter
	public static void clearMedia() {
		MEDIA.clear();
	}

	private final ScheduledExecutorService coreThread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "cyberplayer-core");
		thread.setDaemon(true);
		return thread;
	});
	private int[] media = null;
	private boolean stopped = false;
	private boolean playing = false;
	private int positionMs = 0;
	private long playingSince = 0;
	private ScheduledFuture<?> completion = null;

	@Implementation
	protected String nativeGetVersion() {
		return "cyberplayer-core stand-in";
	}

	@Implementation
	protected void nativeInitpath(int type, String path, String userAgent, String headers) {
		synchronized (this) {
			stopPlaying();
			media = (path == null) ? null : MEDIA.get(path);
			positionMs = 0;
			stopped = false;
		}
		if (path == null || path.isEmpty()) {
			CyberPlayerCore.ReceiverValue_callback(301, 6);
		} else if (media == null) {
			CyberPlayerCore.ReceiverValue_callback(302, 6);
		} else {
			CyberPlayerCore.ReceiverValue_callback((media[1] << 12) | media[2], 12);
			CyberPlayerCore.ReceiverValue_callback(0, 11);
			CyberPlayerCore.ReceiverValue_callback(0, 5);
		}
	}

	@Implementation
	protected void onNativeMsgSend(int msg, int args) {
		int[] current;
		boolean halted;
		synchronized (this) {
			current = media;
			halted = stopped;
		}
		if (current == null || (halted && (msg == 32778 || msg == 32789))) {
			return;
		}
		switch (msg) {
		case 32778: // play/pause
			synchronized (this) {
				if (playing) {
					positionMs = position();
					stopPlaying();
				} else {
					play();
				}
			}
			CyberPlayerCore.ReceiverValue_callback(playing ? 0 : 1, 4);
			break;
		case 32779: // stop
			synchronized (this) {
				if (playing) {
					positionMs = position();
				}
				stopPlaying();
				stopped = true;
			}
			CyberPlayerCore.ReceiverValue_callback(1, 4);
			break;
		case 32789: // seek, in ms
			synchronized (this) {
				positionMs = Math.max(0, Math.min(args, current[0]));
				if (playing) {
					stopPlaying();
					play();
				}
			}
			CyberPlayerCore.ReceiverValue_callback(positionMs, 9);
			break;
		case 32771:
			answer(position(), 0);
			break;
		case 32772:
			answer(current[0], 1);
			break;
		case 32774:
			answer(current[1], 2);
			break;
		case 32773:
			answer(current[2], 3);
			break;
		default:
			break;
		}
	}

	@Implementation
	protected CBMetaData nativeGetMetaData(String path) {
		int[] described = (path == null) ? null : MEDIA.get(path);
		if (described == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		String extension = (dot >= 0) ? path.substring(dot + 1) : "";
		// duration in microseconds, as CBMetaData keeps it
		return new CBMetaData(described[1], described[2], 0, 0, 0, 0, described[0] * 1000, 0, 0f, 0, 0, 0,
				extension, null, null);
	}

	/** Real time: Robolectric gives System.currentTimeMillis in this package its paused clock. */
	private static long now() {
		return Clock.systemUTC().millis();
	}

	/**
	 * The first frame of a registered path at the asked size: black, as the description has no
	 * pixels; YUV420 (format 0) takes 1.5 bytes a pixel, RGB565 (1) 2, ARGB8888 and bitmap (2, 3) 4.
	 */
	@Implementation
	protected ByteBuffer nativeGetThumbnail(String path, int width, int height, int format) {
		if (path == null || !MEDIA.containsKey(path)) {
			return null;
		}
		int pixels = width * height;
		ByteBuffer frame = ByteBuffer.allocateDirect(format == 0 ? pixels * 3 / 2 : pixels * (format == 1 ? 2 : 4));
		if (format == 0) {
			// chroma at its midpoint is black in YUV
			for (int i = pixels; i < frame.capacity(); i++) {
				frame.put(i, (byte) 128);
			}
		}
		return frame;
	}

	private synchronized int position() {
		if (!playing) {
			return positionMs;
		}
		return (int) Math.min(media[0], positionMs + (now() - playingSince));
	}

	private void play() {
		playing = true;
		playingSince = now();
		completion = coreThread.schedule(this::complete, media[0] - positionMs, TimeUnit.MILLISECONDS);
	}

	private void stopPlaying() {
		playing = false;
		if (completion != null) {
			completion.cancel(false);
			completion = null;
		}
	}

	private void complete() {
		synchronized (this) {
			if (!playing) {
				return;
			}
			positionMs = media[0];
			stopPlaying();
		}
		CyberPlayerCore.ReceiverValue_callback(1, 4);
		CyberPlayerCore.ReceiverValue_callback(0, 7);
	}

	/**
	 * The getter that asked waits on its lock right after sending; the answer comes from the core's
	 * thread once it waits, so the notify is not lost.
	 */
	private void answer(int value, int index) {
		Thread asking = Thread.currentThread();
		coreThread.execute(() -> {
			long deadline = now() + 1000;
			while (asking.getState() != Thread.State.TIMED_WAITING && now() < deadline) {
				LockSupport.parkNanos(100000);
			}
			CyberPlayerCore.ReceiverValue_callback(value, index);
		});
	}
}
