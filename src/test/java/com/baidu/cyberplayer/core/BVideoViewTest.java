/*
 * Drives BVideoView in a Robolectric activity against two back ends: the shadow MediaPlayer for
 * hardware decoding, and the core's shadow for software decoding and media info. run advances the
 * shared looper clock in 100 ms steps for timed behaviour. waitFor mixes short idles with real
 * sleeps for work on the players' threads, and on failure it reports the event log. setUp clears
 * the keys, registers a 10 s movie and records every listener callback in events, so assertions
 * check order and content in one list. The surface exists only once play has called
 * HostWindow.createSurfaces after start.
 */
package com.baidu.cyberplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** BVideoView in an activity, playing media the host registered (MediaPlayer or the core's stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BVideoViewTest {
    static final String MOVIE = "/sdcard/movie.mp4";

    Activity activity;
    BVideoView view;
    /**
     * Callbacks in arrival order, as strings such as "error <what>". Tests check the first, the
     * last, or whether one is present.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // frames (the watermark's animation) wait for the clock instead of moving it
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BVideoView(activity);
        activity.setContentView(view);
        // Empty keys, so software playback is refused and the view shows its empty-key message.
        BVideoView.setAKSK("", "");
        // A 10000 ms duration with no preparation delay, so getDuration reports 10 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(10000, 0));
        view.setOnPreparedListener(() -> events.add("prepared"));
        view.setOnCompletionListener(() -> events.add("completed"));
        view.setOnErrorListener((what, extra) -> events.add("error " + what));
        view.setOnInfoListener((what, extra) -> events.add("info " + what));
        view.setOnSeekCompleteListener(() -> events.add("seeked"));
        view.setOnPlayingBufferCacheListener(percent -> events.add("cache " + percent));
    }

    /** Lets the main looper run for the given time of the shared clock. */
    static void run(long ms) {
        // Rounds up to whole 100 ms steps: 2100 gives 21 steps and 50 gives one.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits (really) for the players' own threads, running the main looper meanwhile. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 10 ms looper and 10 ms real time, about 6 s. The final assertTrue
        // puts events in the failure message.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    /** Each player engine runs one event thread until it is released. */
    static long engineThreads() {
        // Counts live threads by name, so comparing before and after shows whether an engine
        // outlived its player.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.isAlive() && t.getName().equals("player event handler thread")).count();
    }

    /**
     * Starts 100 ms of looper time before the surface exists, so each test sees start first and
     * the surface second.
     */
    void play(int decodeMode, String path) throws InterruptedException {
        view.setDecodeMode(decodeMode);
        view.setVideoPath(path);
        view.start();
        run(100);
        HostWindow.createSurfaces(view);
    }

    /**
     * Depth-first with the root first, so index 0 is the outermost match.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Needs the exact text and VISIBLE, so a hidden or GONE view with that text does not count.
     */
    static boolean shown(View root, String text) {
        return find(root, TextView.class).stream()
            .anyMatch(t -> t.getText().toString().equals(text) && t.getVisibility() == View.VISIBLE);
    }

    @Test
    public void hardwareDecodingPlaysPausesSeeksCompletesAndStops() throws Exception {
        // The thread count before any engine of this test exists, checked again once playback
        // stops.
        long engines = engineThreads();
        // kept for the engine that start() creates
        view.setSubtitleColor(0xFFFFFF00);
        play(BVideoView.DECODE_HW, MOVIE);
        waitFor(() -> view.isPlaying());
        assertEquals("prepared", events.get(0));
        assertEquals(10, view.getDuration());
        run(3000);
        // 3000 ms of looper time from 0 puts the position at 3 s.
        assertEquals(3, view.getCurrentPosition());

        view.pause();
        run(2000);
        assertFalse(view.isPlaying());
        // Paused time does not move the position, which is still 3 after 2000 ms.
        assertEquals(3, view.getCurrentPosition());
        view.resume();
        assertTrue(view.isPlaying());

        view.seekTo(8);
        run(100);
        assertTrue(events.contains("seeked"));
        assertEquals(8, view.getCurrentPosition());
        run(2500);
        // From 8 s, 2500 ms passes the 10 s end, so completion is the last event and playback
        // stops.
        assertEquals("completed", events.get(events.size() - 1));
        assertFalse(view.isPlaying());

        // a second start() while the first engine waits for its surface leaves no engine behind
        view.start();
        play(BVideoView.DECODE_HW, MOVIE);
        waitFor(() -> view.isPlaying());
        view.stopPlayback();
        run(100);
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPosition());
        view.setIsShowSubtitle(false);
        // Passes once no more engine threads are alive than before the test.
        waitFor(() -> engineThreads() <= engines);

        // the kept surface stays live, so the next start plays on it without a new surfaceCreated
        view.setRetainLastFrame(true);
        play(BVideoView.DECODE_HW, MOVIE);
        waitFor(() -> view.isPlaying());
        view.stopPlayback();
        run(100);
        play(BVideoView.DECODE_HW, MOVIE);
        waitFor(() -> view.isPlaying());
    }

    @Test
    public void softwareDecodingReportsAnUnknownPathAndIsRefusedWithoutKeys() throws Exception {
        // Only this path is registered with the core's shadow, at 5000 ms and 320x240, so the
        // unknown path ends in the invalid-input error.
        ShadowCyberPlayerCore.addMedia("/sdcard/soft.mp4", 5000, 320, 240);
        play(BVideoView.DECODE_SW, "/sdcard/unknown.mp4");
        waitFor(() -> events.contains("error " + BVideoView.MEDIA_ERROR_INVALID_INPUTFILE));
        assertTrue(shown(view, "Access Key为空，请调用setAK:设置Access Key!"));

        play(BVideoView.DECODE_SW, "/sdcard/soft.mp4");
        waitFor(() -> events.contains("prepared"));
        Thread.sleep(300);
        run(300);
        // Prepared arrives, but start is refused without keys, so after both real and looper time
        // it is not playing and still at 0 ms.
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPositionInMsec());
    }

    @Test
    public void bufferingIsShownAndReported() throws Exception {
        String stream = "http://media.example/stream.mp4";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The underrun starts at 1000 ms and lasts 500 ms. Buffering therefore starts within
        // run(1100) and ends within the next 600 ms.
        info.scheduleBufferUnderrunAtOffset(1000, 500);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), info);
        view.showCacheInfo(true);
        view.setVideoScalingMode(7);
        play(BVideoView.DECODE_HW, stream);
        waitFor(() -> view.isPlaying());
        // only the software core takes snapshots
        assertNull(view.takeSnapshot());
        run(1100);
        assertTrue(events.contains("info " + BVideoView.MEDIA_INFO_BUFFERING_START));
        ProgressBar loading = find(view, ProgressBar.class).get(0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // the playing buffer's fill, as the software core reports it to the view
        view.onPlayingBufferCache(40);
        run(100);
        // The cache percent reaches both the listener and the text shown on screen.
        assertTrue(events.contains("cache 40") && shown(view, "Caching: 40%"));
        run(500);
        assertTrue(events.contains("info " + BVideoView.MEDIA_INFO_BUFFERING_END));
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(shown(view, "Caching: 40%"));
        // Buffering held the position, so after 1700 ms of looper time only 1 s has played.
        assertEquals(1, view.getCurrentPosition());
    }

    @Test
    public void controlBarFollowsAndDrivesTheView() throws Exception {
        BMediaController bar = new BMediaController(activity);
        activity.addContentView(bar, new ViewGroup.LayoutParams(-1, -1));
        view.setMediaController(bar);
        assertTrue(bar.hasVideoView());
        play(BVideoView.DECODE_HW, MOVIE);
        waitFor(() -> view.isPlaying());
        run(2100);
        assertEquals(10, bar.seekBar.getMax());
        assertEquals(2, bar.seekBar.getProgress());
        assertEquals("00:10", bar.durationText.getText().toString());
        // After 2100 ms of a 10 s movie, the bar shows max 10, progress 2, the text 00:10 and the
        // pause icon.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(bar.playButton.getDrawable()).getCreatedFromResId());

        bar.playButton.performClick();
        assertFalse(view.isPlaying());
        bar.playButton.performClick();
        assertTrue(view.isPlaying());
        run(5000);
        // 5000 ms without a touch hides the bar.
        assertEquals(View.GONE, bar.getVisibility());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar.seekBar);
        assertTrue(bar.getIsDragging());
        bar.seekBar.setProgress(9);
        drag.onStopTrackingTouch(bar.seekBar);
        run(100);
        // Releasing the drag at 9 seeks the view to 9 s. 1500 ms later the 10 s end resets
        // progress to 0 and the button shows play.
        assertEquals(9, view.getCurrentPosition());
        run(1500);
        assertEquals(0, bar.seekBar.getProgress());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(bar.playButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void watermarkMediaInfoAndResolutionSwitch() throws Exception {
        ShadowCyberPlayerCore.addMedia(MOVIE, 10000, 640, 360);
        assertEquals(0, BVideoView.getMediaInfo(activity, MOVIE, 64, 36, BVideoView.RAW_RGB565));
        // RGB565 uses two bytes per pixel, so a 64x36 frame is 64 × 36 × 2 = 4608 bytes.
        assertEquals(64 * 36 * 2, BVideoView.getBytebuffer().capacity());
        // the frame goes with its core; the next call loads on a new core
        BVideoView.destroyThumbnail();
        assertNull(BVideoView.getBytebuffer());
        assertEquals(0, BVideoView.getMediaInfo(activity, MOVIE));
        // Without a frame size only metadata loads, and the 10000 ms registration reads as
        // 10000000 µs.
        assertEquals(10000000, BVideoView.getDurationUs());
        // in seconds, as while playing
        assertEquals(10, view.getDuration());
        assertEquals(640, BVideoView.getVideoWidthInMediaInfo());
        assertEquals(360, BVideoView.getVideoHeightInMediaInfo());
        assertEquals("mp4", BVideoView.getExtension());

        view.setWatermarkText("watermark");
        play(BVideoView.DECODE_HW, MOVIE);
        waitFor(() -> view.isPlaying());
        run(100);
        assertTrue(shown(view, "watermark"));
        view.pause();
        run(100);
        // The watermark hides while paused and shows again on resume.
        assertFalse(shown(view, "watermark"));
        view.resume();
        // 100 ms before the pause plus 2900 ms after resume puts playback at about 3 s.
        run(2900);

        // playback restarts for the new type and goes back to where it was
        view.selectResolutionType(BVideoView.RESOLUTION_TYPE_HD);
        run(100);
        assertEquals(3, view.getCurrentPosition());
        HostWindow.createSurfaces(view);
        waitFor(() -> events.contains("seeked"));
        assertTrue(view.isPlaying());
        // Before the new surface the position still reads 3. Once createSurfaces runs, the
        // restarted playback seeks back, so seeked arrives and the position reads 3 again.
        assertEquals(3, view.getCurrentPosition());
    }
}
