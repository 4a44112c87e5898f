/*
 * Checks that StatisticPoster posts recorded user-experience data to a local StatisticsServer and
 * stores the settings the server answers with, and that nothing is posted when no app key is set.
 * setUp nulls every static field whose type is its own class in StatisticPoster, ConfigStore and
 * UserExperienceStore, so each test builds those singletons afresh, then starts the server. The
 * main test records data through ConfigStore.apply, waits for it to reach the current file,
 * backdates the last update, then runs checkAndSend and reads both the posted payload and the
 * stored settings.
 */
package com.baidu.cyberplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.cyberplayer.standin.StatisticsServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticPosterTest {
    /**
     * One day in milliseconds, 86400000; the long literal makes the product long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private StatisticsServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Only fields typed as the class itself are reset; other static state stays as the
        // previous test left it.
        for (Class<?> c : new Class<?>[] {StatisticPoster.class, ConfigStore.class, UserExperienceStore.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        server = StatisticsServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recordedEventsArePostedAndTheReturnedSettingsStored() throws Exception {
        StatisticPoster.setAppKey("0123456789abcdef");
        StatisticPoster.setAppKey(new String()); // an empty key built at runtime is ignored, as is an empty record
        StatisticPoster.addRecord(new String());
        StatisticPoster.setSdkVersion("2.1.0");
        StatisticPoster poster = StatisticPoster.getInstance(app);
        // Records one entry; its "04" value is read back later from the first element of the
        // payload's "03" array.
        ConfigStore.apply(app, new JSONObject().put("01", "010101").put("04", "http://media/a.mp4"));
        File current = new File(app.getFilesDir(), UserExperienceStore.CURRENT_FILE_NAME);
        // The record reaches the file later, so this polls up to 100 × 50 ms until the file is
        // non-empty.
        for (int i = 0; i < 100 && current.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(current.length() > 0);
        UserExperienceStore settings = UserExperienceStore.getInstance(app);
        // Backdates the stored update time by two days; the check below is then expected to post.
        settings.saveUpdateTime(app, System.currentTimeMillis() - 2 * DAY);
        // Returned for the next post; timeup and timeout count days, as the assertions below show
        // (2 becomes 2 × DAY, 20 becomes 20 × DAY), and "02" set to "0" turns that sub off.
        server.settings = "{\"master\":\"1\",\"sub\":{\"01\":\"1\",\"02\":\"0\",\"03\":\"1\"},\"timeout\":20,\"timeup\":2,\"threshold\":50}";

        poster.checkAndSend();
        assertTrue(server.await(1, 10000));
        JSONObject payload = new JSONObject(server.payloads.get(0));
        assertEquals("1.1", payload.getString("01"));
        assertEquals("0123456789abcdef", payload.getJSONObject("02").getString("ak"));
        assertEquals("2.1.0", payload.getJSONObject("02").getString("sdkVersion"));
        assertEquals(0, payload.getJSONObject("02").getJSONArray("records").length());
        assertEquals("http://media/a.mp4", payload.getJSONArray("03").getJSONObject(0).getString("04"));
        // The request's query must carry a non-empty uuid and the app key.
        assertTrue(StatisticsServer.params(server.received.get(0).query).get("uuid").length() > 0);
        assertEquals("0123456789abcdef", StatisticsServer.params(server.received.get(0).query).get("ak"));

        // The answered settings are stored after the post, so this polls up to five seconds for
        // timeUp to become 2 × DAY = 172800000.
        for (int i = 0; i < 100 && settings.getTimeUp() != 2 * DAY; i++) {
            Thread.sleep(50);
        }
        assertEquals(2 * DAY, settings.getTimeUp());
        assertFalse(settings.isSub02Enabled(app));
        assertEquals(20 * DAY, settings.getTimeout());
        // After a successful exchange no backup file remains.
        assertFalse(new File(app.getFilesDir(), UserExperienceStore.BACKUP_FILE_NAME).exists());
    }

    @Test
    public void nothingIsSentWithoutAnAppKey() throws Exception {
        // Writes the static field directly rather than through setAppKey.
        StatisticPoster.appKey = "";
        StatisticPoster.getInstance(app).postRecords();
        // A negative check can only wait: 500 ms for any request, after which isPosting must be
        // false so that no post is left pending.
        Thread.sleep(500);
        assertEquals(0, server.received.size());
        assertFalse(UserExperienceStore.getInstance(app).isPosting());
    }
}
