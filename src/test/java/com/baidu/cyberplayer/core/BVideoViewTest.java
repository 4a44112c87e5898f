package com.baidu.cyberplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BVideoViewTest {
    static final String MOVIE = "/sdcard/movie.mp4";

    Activity activity;
    BVideoView view;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BVideoView(activity);
        activity.setContentView(view);
        BVideoView.setAKSK("", "");
        ShadowMediaPlayer.MediaInfo movie = new ShadowMediaPlayer.MediaInfo(10000, 0);
        movie.scheduleBufferUnderrunAtOffset(1000, 500);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), movie);
        view.setOnPreparedListener(() -> events.add("prepared"));
        view.setOnCompletionListener(() -> events.add("completed"));
        view.setOnErrorListener((what, extra) -> events.add("error " + what) );
        view.setOnInfoListener((what, extra) -> events.add("info " + what));
        view.setOnSeekCompleteListener(() -> events.add("seeked"));
    }

    /** Lets the main looper run for the given time of the shared clock. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits (really) for the player's own thread, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts hardware decoding; the host then reports the surface ready, as a window would. */
    void startHardware(String path) throws InterruptedException {
        view.setDecodeMode(BVideoView.DECODE_HW);
        view.setVideoPath(path);
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        view.surfaceCreated(null);
        waitFor(() -> view.isPlaying());
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static TextView shownText(View root, String text) {
        for (TextView t : find(root, TextView.class)) {
            if (t.getText().toString().equals(text) && t.getVisibility() == View.VISIBLE) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void hardwareDecodingPlaysPausesSeeksCompletesAndStops() throws Exception {
        startHardware(MOVIE);
        assertEquals("prepared", events.get(0));
        assertEquals(10, view.getDuration());
        run(3000);
        assertEquals(3, view.getCurrentPosition());

        view.pause();
        run(2000);
        assertFalse(view.isPlaying());
        assertEquals(3, view.getCurrentPosition());
        view.resume();
        assertTrue(view.isPlaying());

        view.seekTo(8);
        run(100);
        assertTrue(events.contains("seeked"));
        assertEquals(8, view.getCurrentPosition());
        run(2500);
        assertEquals("completed", events.get(events.size() - 1));
        assertFalse(view.isPlaying());

        startHardware(MOVIE);
        view.stopPlayback();
        run(100);
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPosition());
    }

    @Test
    public void softwareDecodingReportsUnknownPathAndIsRefusedWithoutKeys() throws Exception {
        ShadowCyberPlayerCore.addMedia("/sdcard/soft.mp4", 5000, 320, 240);
        view.setDecodeMode(BVideoView.DECODE_SW);
        view.setVideoPath("/sdcard/unknown.mp4");
        view.start();
        waitFor(() -> events.contains("error " + BVideoView.MEDIA_ERROR_INVALID_INPUTFILE));
        assertTrue(shownText(view, "Access Key为空，请调用setAK:设置Access Key!") != null);

        view.setVideoPath("/sdcard/soft.mp4");
        view.start();
        waitFor(() -> events.contains("prepared"));
        Thread.sleep(300);
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPositionInMsec());
        System.out.println("SNAP " + view.takeSnapshot());
    }

    @Test
    public void bufferingIsShownAndReported() throws Exception {
        view.showCacheInfo(true);
        view.setVideoScalingMode(7);
        startHardware(MOVIE);
        assertNull(view.takeSnapshot());
        run(1100);
        assertTrue(events.contains("info " + BVideoView.MEDIA_INFO_BUFFERING_START));
        assertEquals(1, find(view, android.widget.ProgressBar.class).stream()
            .filter(p -> p.getVisibility() == View.VISIBLE).count());
        run(600);
        assertTrue(events.contains("info " + BVideoView.MEDIA_INFO_BUFFERING_END));
        assertEquals(0, find(view, android.widget.ProgressBar.class).stream()
            .filter(p -> p.getVisibility() == View.VISIBLE).count());
    }

    @Test
    public void controlBarFollowsAndDrivesTheView() throws Exception {
        BMediaController bar = new BMediaController(activity);
        activity.addContentView(bar, new ViewGroup.LayoutParams(-1, -1));
        view.setMediaController(bar);
        startHardware(MOVIE);
        run(2100);
        assertEquals(10, bar.seekBar.getMax());
        assertEquals(2, bar.seekBar.getProgress());
        assertEquals("00:10", bar.durationText.getText().toString());
        assertEquals(android.R.drawable.ic_media_pause,
            shadowOf(bar.playButton.getDrawable()).getCreatedFromResId());

        bar.playButton.performClick();
        assertFalse(view.isPlaying());
        bar.playButton.performClick();
        assertTrue(view.isPlaying());

        run(5000);
        assertEquals(View.GONE, bar.getVisibility());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar.seekBar);
        assertTrue(bar.getIsDragging());
        bar.seekBar.setProgress(9);
        drag.onStopTrackingTouch(bar.seekBar);
        run(100);
        assertEquals(9, view.getCurrentPosition());

        run(1500);
        assertEquals(0, bar.seekBar.getProgress());
        assertEquals(android.R.drawable.ic_media_play,
            shadowOf(bar.playButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void watermarkShowsWhilePlaying() throws Exception {
        view.setWatermarkText("watermark");
        startHardware(MOVIE);
        assertTrue(shownText(view, "watermark") != null);
        view.pause();
        run(100);
        assertNull(shownText(view, "watermark"));
    }
}
