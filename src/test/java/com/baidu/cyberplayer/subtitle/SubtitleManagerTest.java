/*
 * Plays a registered movie in a BVideoView under Robolectric and checks that the subtitle manager
 * it hands out follows the playback clock for SRT and ASS files, both in what its listener hears
 * and in what the view draws, and that bad input reaches the error callback. setUp routes the
 * manager's error callback into errors and its listener into heard. play starts hardware playback
 * and waits until it runs, and at advances the shadow clock until a given position is reached
 * before reading what is shown. Cue files are written to fresh temporary folders by file.
 */
package com.baidu.cyberplayer.subtitle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.core.HostWindow;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SubtitleManagerTest {
    private static final String MOVIE = "/sdcard/movie.mp4";
    /**
     * Read in a polling loop by at while the listener writes it; volatile makes each write visible
     * to that loop whatever thread makes it.
     */
    private volatile String heard = "";
    /**
     * Each entry is the error code and its message joined by one space, e.g. code 3002 followed by
     * its text.
     */
    private final List<String> errors = new ArrayList<>();
    private BVideoView video;
    private SubtitleManager manager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        video = new BVideoView(activity);
        activity.setContentView(video);
        // Registers a 10000 ms duration for MOVIE with Robolectric's media player shadow so that
        // playing that path can prepare; the last cue's end at 4500 ms fits well inside it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(10000, 0));
        manager = video.getSubtitlePlayManger((uri, code, msg) -> errors.add(code + " " + msg));
        // A null item clears heard, so a gap between cues reads as no text.
        manager.setListener(item -> heard = item == null ? "" : item.getText());
    }

    /**
     * A new temporary folder per call keeps the given name exact, so its extension (upper-case
     * .SRT in one test) is what the manager sees, and repeated names never clash.
     */
    static String file(String name, String text) throws Exception {
        File f = new File(Files.createTempDirectory("sub").toFile(), name);
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    private void play() throws Exception {
        video.setDecodeMode(BVideoView.DECODE_HW);
        video.setVideoPath(MOVIE);
        video.start();
        // idle runs the work that start posted; createSurfaces then gives the view its surface.
        shadowOf(Looper.getMainLooper()).idle();
        HostWindow.createSurfaces(video);
        // Polls up to 300 times at 10 ms, about three seconds of real time, idling the main looper
        // between sleeps until playback reports it is running.
        for (int i = 0; i < 300 && !video.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search in child order; returns the first SubtitleView met, or null when there is
     * none, in which case drawn fails with a NullPointerException.
     */
    private static SubtitleView subtitleView(View root) {
        if (root instanceof SubtitleView) {
            return (SubtitleView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            SubtitleView found = subtitleView(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The lines that the subtitle layer BVideoView lays out draws. */
    private String drawn() {
        // A fresh canvas per call, so the shadow's text history holds only this draw; 640×360
        // matches the layout below.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        SubtitleView view = subtitleView(video);
        view.layout(0, 0, 640, 360);
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> lines = new ArrayList<>();
        // Each drawText call gives one entry, so a two-line cue comes back as "Second\nline".
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            lines.add(shadow.getDrawnTextEvent(i).text);
        }
        return String.join("\n", lines);
    }

    /** Plays on until the position reaches ms, then lets the manager catch up with what is expected. */
    private String at(long ms, Supplier<String> shown, String expected) throws Exception {
        // Advances the paused main looper 20 ms at a time, with a 2 ms real sleep, until the
        // player reports at least ms; e.g. at(1100, ...) stops on the first step at or past 1100.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        } while (video.getCurrentPositionInMsec() < ms);
        // Then waits up to 100 × 10 ms for the shown text to match, and returns whatever is shown
        // last, so a mismatch surfaces in assertEquals with the actual text.
        for (int i = 0; i < 100 && !expected.equals(shown.get()); i++) {
            Thread.sleep(10);
        }
        return shown.get();
    }

    @Test
    public void srtCueFollowsPlaybackAndSeekAndIsClearedAfterItsEnd() throws Exception {
        play();
        // The upper-case .SRT extension must still be recognised, and the first cue's italic tags
        // are expected to be dropped from its text.
        manager.start(file("movie.SRT", "1\n00:00:01,000 --> 00:00:02,000\nHello <i>there</i>\n\n"
                + "2\n00:00:03,000 --> 00:00:04,500\nSecond\nline\n\n"));
        // 1100 lies inside the first cue's 1000–2000 ms window.
        assertEquals("Hello there", at(1100, this::drawn, "Hello there"));
        // 2100 is past the first cue's end and before the second starts at 3000, so nothing is
        // drawn.
        assertEquals("", at(2100, this::drawn, ""));
        assertEquals("Second\nline", at(3100, this::drawn, "Second\nline"));
        // seekTo takes seconds here: 1.2 lands back inside the first cue, checked at 1300.
        video.seekTo(1.2);
        assertEquals("Hello there", at(1300, this::drawn, "Hello there"));
        // 4600 is just past the second cue's 4500 ms end.
        assertEquals("", at(4600, this::drawn, ""));
    }

    @Test
    public void assCuePlaysTheSameWay() throws Exception {
        play();
        // The Dialogue lines are given out of time order and each must still show in its own
        // window; the {\b1} and {\b0} blocks must vanish, \N becomes a line break, and the comma
        // inside the last field, Text, stays part of the text.
        manager.start(file("movie.ass", "[Script Info]\nTitle: t\n\n[V4+ Styles]\nFormat: Name, Fontsize\n"
                + "Style: Default,20\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:03.00,0:00:04.50,Default,,0,0,0,,{\\b1}Second{\\b0}, with a comma\n"
                + "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hello\\Nthere\n"));
        // Checked through the listener this time rather than through the drawn text.
        assertEquals("Hello\nthere", at(1100, () -> heard, "Hello\nthere"));
        assertEquals("Second, with a comma", at(3100, () -> heard, "Second, with a comma"));
    }

    @Test
    public void emptyNameAndMissingFileReachTheErrorCallback() throws Exception {
        // This error is recorded before start returns, so no waiting precedes the check.
        manager.start("");
        assertEquals(List.of("3002 start subtitle uriString is null!"), errors);
        manager.start(new File(Files.createTempDirectory("sub").toFile(), "gone.srt").getPath());
        // The missing file's failure arrives later, so the loop polls up to 100 × 10 ms, idling
        // the main looper, until a second error is recorded.
        for (int i = 0; i < 100 && errors.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("3003 parse subtitle failed", errors.get(1));
    }
}
