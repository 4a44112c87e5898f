package com.norbeza.baidu.BdVideo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.cyberplayer.core.HostWindow;
import com.baidu.cyberplayer.core.ShadowCyberPlayerCore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the app that embeds OkBdbf, run by the start command under Robolectric (the host of
 * the app). It does the embedding app's part: sets OkBdbf's static host handlers (printing what
 * they receive), registers the playlist's media with the player stand-ins (Robolectric's
 * MediaPlayer for hardware decoding, the native core's shadow for software decoding), starts
 * OkBdbf with the extras it reads, lets it play, and prints what the screen shows each second,
 * writing a PNG of it to target/okbdbf-screen.png.
 *
 * Playlist: -Dplaylist="url|title|header|seconds;..." (a URL without seconds is registered as a
 * stream that fails once opened), -DisHW=false for software decoding, -Dplay=seconds to let it play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class OkBdbfLauncher {
	static Handler printing(String name) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("[host] " + name + " handler got what=" + msg.what + (msg.obj == null ? "" : " obj=" + msg.obj));
			}
		};
	}

	@Test
	public void run() throws Exception {
		String[] items = System.getProperty("playlist", "http://media.example/one.mp4|One||20;http://media.example/two.mp4|Two||10").split(";");
		boolean hardware = Boolean.parseBoolean(System.getProperty("isHW", "true"));
		int play = Integer.parseInt(System.getProperty("play", "8"));
		String[] urls = new String[items.length], titles = new String[items.length], cookies = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			String[] f = (items[i] + "|||").split("\\|", -1);
			urls[i] = f[0];
			titles[i] = f[1].isEmpty() ? f[0] : f[1];
			cookies[i] = f[2];
			if (!f[3].isEmpty()) {
				int ms = Integer.parseInt(f[3].trim()) * 1000;
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(ms, 0));
				ShadowCyberPlayerCore.addMedia(urls[i], ms, 640, 360);
			} else {
				// a stream that opens and then fails, as an unreachable URL does on a device
				ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
				broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), broken);
			}
		}
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		// frames wait for the clock instead of moving it
		ShadowChoreographer.setPaused(true);
		OkBdbf.hostHandler = printing("host");
		OkBdbf.screenshotHandler = printing("screenshot");
		OkBdbf.playerEventHandler = printing("player event");
		OkBdbf.statusHandler = printing("status");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OkBdbf.class)
				.putExtra("dizhi", urls).putExtra("biaoti", titles).putExtra("cookie", cookies).putExtra("isHW", hardware);
		System.out.println("[host] starting OkBdbf with " + items.length + " item(s), " + (hardware ? "hardware" : "software") + " decoding");
		ActivityController<OkBdbf> controller = Robolectric.buildActivity(OkBdbf.class, intent).setup();
		OkBdbf screen = controller.get();
		for (int second = 0; second < play && !screen.isFinishing(); second++) {
			for (int step = 0; step < 10; step++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				HostWindow.createSurfaces(screen.getWindow().getDecorView());
				Thread.sleep(100);
			}
			System.out.println("[screen] t=" + (second + 1) + "s " + (screen.videoView.isPlaying() ? "playing " : "stopped ")
					+ screen.currentTitle + " at " + screen.videoView.getCurrentPosition() + "/" + screen.videoView.getDuration() + "s, shows "
					+ texts(screen.getWindow().getDecorView()));
			writePng(screen.getWindow().getDecorView());
		}
		System.out.println("[screen] " + (screen.isFinishing() ? "OkBdbf finished; " : "") + "last screen drawn to "
				+ new File("target/okbdbf-screen.png").getAbsolutePath());
		if (!screen.isFinishing())
			controller.pause().stop().destroy();
	}

	/** Draws the screen as it is now into target/okbdbf-screen.png. */
	static void writePng(View root) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/okbdbf-screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts the screen shows: each visible text view with its text, in layout order. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append('[').append(((TextView) view).getText()).append("] ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
