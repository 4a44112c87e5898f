/*
 * Main-looper time advances in 20 ms steps, each with a short real sleep, so the view's timers and
 * the subtitle manager's threads both move. The listener compares each cue's text with the last
 * one it printed, so every change prints once. The later start with a missing file exercises the
 * error callback passed to getSubtitlePlayManger.
 */
package com.baidu.cyberplayer.subtitle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.core.HostWindow;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays a registered clip in a BVideoView, starts an SRT file through its subtitle manager and
 * prints each change of the cue handed to the screen, with a seek back and the end of the last cue.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleExample {
    private static final String CLIP = "/sdcard/Movies/example.mp4";
    /**
     * Starts empty, so the first null item maps to (nothing) and prints once. Repeats of the same
     * text print nothing.
     */
    private String shown = "";

    @Test
    public void run() throws Exception {
        File srt = File.createTempFile("example", ".srt");
        // Two cues, at 1–2 s and 3–4 s, with a gap between them, so the prints should alternate
        // between a cue and (nothing).
        Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\n你好\n");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(6000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BVideoView video = new BVideoView(activity);
        activity.setContentView(video);
        video.setDecodeMode(BVideoView.DECODE_HW);
        video.setVideoPath(CLIP);
        video.start();
        shadowOf(Looper.getMainLooper()).idle();
        HostWindow.createSurfaces(video);

        SubtitleManager manager = video.getSubtitlePlayManger(
                (uri, code, msg) -> System.out.println("subtitle error " + code + ": " + msg));
        manager.setListener(item -> {
            String text = item == null ? "(nothing)" : item.getText();
            if (!text.equals(shown)) {
                System.out.println("at " + video.getCurrentPositionInMsec() + " ms: " + (shown = text));
            }
        });
        manager.start(srt.getPath());
        play(3500);
        System.out.println("seek to 1.5 s");
        // 1.5 s lies inside the first cue, so its text shows again after the seek back.
        video.seekTo(1.5);
        play(3000);
        manager.start(new File(srt.getParent(), "missing.srt").getPath());
        Thread.sleep(300);
        play(100);
        video.stopPlayback();
    }

    /**
     * Each step gives 20 ms of looper time and 2 ms of real sleep, so 3500 ms takes 175 steps.
     */
    private static void play(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }
}
