/*
 * Shows a clip in a BVideoView wired to a BMediaController and prints the view's state and the
 * bar's texts once per simulated second. Main-looper time is advanced by hand, and the player's
 * own threads get real sleeps, so both clocks must move for playback to progress. The seek made in
 * the second round jumps ahead, so the later rounds show the jump and the end.
 */
package com.baidu.cyberplayer.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays a 6 s clip (hardware decoding) in a BVideoView with its control bar and a watermark, and prints what happens. */
@RunWith(RobolectricTestRunner.class)
public class BVideoViewExample {
    @Test
    public void run() throws Exception {
        String clip = "/sdcard/clip.mp4";
        // The two arguments are a 6000 ms duration and no preparation delay, so the view's
        // getDuration prints 6 in seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // Frame callbacks, such as the watermark's animation, wait instead of advancing the shared
        // clock.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BVideoView view = new BVideoView(activity);
        BMediaController bar = new BMediaController(activity);
        activity.setContentView(view);
        activity.addContentView(bar, new ViewGroup.LayoutParams(-1, -1));
        view.setMediaController(bar);
        view.setWatermarkText("example");
        view.setOnPreparedListener(() -> System.out.println("prepared, duration " + view.getDuration() + " s"));
        view.setOnCompletionListener(() -> System.out.println("completed"));
        view.setDecodeMode(BVideoView.DECODE_HW);
        view.setVideoPath(clip);
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // the window creates the video surface
        HostWindow.createSurfaces(view);
        // Tries up to 500 rounds of 1 ms looper time and 10 ms real time until start has reached
        // playing.
        for (int i = 0; i < 500 && !view.isPlaying(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(10);
        }
        // Ten 100 ms idles make one second per round, and six rounds cover the 6 s clip. After the
        // seek to 4 at s=2, the clip reaches its end about two rounds later, so completion prints
        // before the loop ends.
        for (int s = 1; s <= 6; s++) {
            for (int tick = 0; tick < 10; tick++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("t=" + s + " s: playing " + view.isPlaying() + ", position " + view.getCurrentPosition()
                + " s, bar " + bar.positionText.getText() + "/" + bar.durationText.getText());
            if (s == 2) {
                view.seekTo(4);
                System.out.println("seek to 4 s");
            }
        }
    }
}
