/*
 * Checks VideoAuth's licence check against a local LicenceServer: invalid keys deny everything
 * without a request, a refusing server leaves all eight grants denied with its answer stored, and
 * a stored answer is asked again only once older than its timeout. setUp nulls the private static
 * instance so each test gets a new VideoAuth, and prefs opens the preferences file the class
 * writes, whose name is CodecUtil.hash of a fixed string.
 */
package com.baidu.cyberplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.cyberplayer.standin.LicenceServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoAuthTest {
    private static final String AK = "0123456789abcdef";
    private static final String SK = "fedcba9876543210";
    /**
     * The eight sub-grant keys that the tests check one by one.
     */
    private static final String[] SUBS = {"01", "02", "03", "04", "05", "06", "07", "08"};
    private LicenceServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field f = VideoAuth.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        server = LicenceServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shortKeysClearBothAndEveryCheckFailsWithoutAsking() throws Exception {
        // A valid pair is set first, so the test shows the short pair clearing it rather than
        // merely failing to set it.
        VideoAuth.setKeys(AK, SK);
        VideoAuth.setKeys(AK, "short");
        VideoAuth auth = VideoAuth.getInstance(app);
        auth.checkAsync();
        for (String sub : SUBS) {
            assertFalse(sub, auth.isAuthorized(sub));
        }
        // Gives any request time to arrive; none must.
        Thread.sleep(500);
        assertEquals(0, server.received.size());
    }

    @Test
    public void refusingLicenceServerLeavesEveryGrantDenied() throws Exception {
        VideoAuth.setKeys(AK, SK);
        VideoAuth auth = VideoAuth.getInstance(app);
        auth.checkAsync();
        assertTrue(server.await(1, 10000));
        // The request's query carries the access key and this device's id as uuid.
        Map<String, String> q = LicenceServer.params(server.received.get(0).query);
        assertEquals(AK, q.get("ak"));
        assertEquals(DeviceIdUtil.getDeviceId(app), q.get("uuid"));
        SharedPreferences sp = prefs();
        // Polls up to 100 × 50 ms until the stored au_sub_08 reads 0, as a refusal is expected to
        // leave it.
        for (int i = 0; i < 100 && sp.getInt("au_sub_08", -1) != 0; i++) {
            Thread.sleep(50);
        }
        for (String sub : SUBS) {
            assertFalse(sub, auth.isAuthorized(sub));
        }
        // The stored "access" entry holds the access key even after the refusal.
        assertEquals(AK, sp.getString("access", null));
    }

    @Test
    public void grantOlderThanItsTimeoutIsAskedAgain() throws Exception {
        VideoAuth.setKeys(AK, SK);
        VideoAuth auth = VideoAuth.getInstance(app);
        auth.checkAsync();
        assertTrue(server.await(1, 10000));
        SharedPreferences sp = prefs();
        // Waits until "sign" appears in the preferences, taken here as the answer having been
        // stored.
        for (int i = 0; i < 100 && sp.getString("sign", null) == null; i++) {
            Thread.sleep(50);
        }
        // Extra margin for the rest of the answer to be written before the second check.
        Thread.sleep(200);
        // the refusal just stored is within its timeout: not asked again
        auth.checkAsync();
        Thread.sleep(500);
        // Still one request: the second check was answered from the stored grant.
        assertEquals(1, server.received.size());

        // Puts the stored time 1000 ms further back than the stored timeout: with timeout T, now −
        // time = T + 1000 > T, so the grant counts as expired; commit writes before the next check
        // reads it.
        sp.edit().putLong("time", System.currentTimeMillis() - sp.getLong("timeout", 0) - 1000).commit();
        auth.checkAsync();
        // A second request must now arrive.
        assertTrue(server.await(2, 10000));
    }

    private SharedPreferences prefs() {
        // Opens the file by the same hashed name the class uses.
        return app.getSharedPreferences(CodecUtil.hash("cyberplayer_auth"), Context.MODE_PRIVATE);
    }
}
