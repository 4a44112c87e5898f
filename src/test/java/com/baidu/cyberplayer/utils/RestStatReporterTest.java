/*
 * Sends play, pause, seek, end and error reports through RestStatReporter to a local StatServer
 * and checks each one it receives. The app key and current video URL are set on the
 * StatInfoManager singleton before reporting. Each received report is a path, one space, then a
 * JSON body, and the test reads the shared info block (device, network, app key and package name),
 * the video URL, and the fields specific to seek and error.
 */
package com.baidu.cyberplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.cyberplayer.standin.StatServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestStatReporterTest {

    @Test
    public void playPauseSeekEndAndErrorReachTheServerWithDeviceNetworkAndAppInfo() throws Exception {
        StatServer server = StatServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            StatInfoManager info = StatInfoManager.getInstance(app);
            info.setAk("0123456789abcdef");
            // Used by the pause report, which passes no URL of its own, so report 1 must carry
            // this URL rather than the one the other reports pass.
            info.setCurrentVideoUrl("http://media/b.mp4");
            RestStatReporter reporter = RestStatReporter.getInstance(app);
            reporter.reportPlay("http://media/a.mp4", new JSONObject().put("position", 0));
            reporter.reportPause(null);
            reporter.reportSeek("http://media/a.mp4", new JSONObject().put("from", 1).put("to", 9));
            reporter.reportEnd("http://media/a.mp4", new JSONObject().put("playTime", 12));
            reporter.reportError("http://media/a.mp4", -1004, "io");
            // await must report five arrivals within its limit before any report is read.
            assertTrue(server.await(5, 20000));

            String[] paths = {"/v1/sdk-player/user/play", "/v1/sdk-player/user/pause", "/v1/sdk-player/user/seek",
                    "/v1/sdk-player/user/end", "/v1/sdk-player/core/error"};
            // Reports are expected in the order they were sent, each under its own path.
            for (int i = 0; i < 5; i++) {
                String report = server.reports.get(i);
                assertTrue(report, report.startsWith(paths[i] + " "));
                // Cuts off the path and its following space; the rest parses as JSON.
                JSONObject json = new JSONObject(report.substring(paths[i].length() + 1));
                JSONObject common = json.getJSONObject("info");
                assertEquals("android", common.getJSONObject("device").getString("osType"));
                assertTrue(common.getJSONObject("network").has("networkType"));
                assertEquals("0123456789abcdef", common.getJSONObject("app").getString("ak"));
                assertEquals(app.getPackageName(), common.getJSONObject("app").getString("packageName"));
                assertEquals(i == 1 ? "http://media/b.mp4" : "http://media/a.mp4", json.getString("videoUrl"));
            }
            // split(" ", 2) splits at the first space only, keeping any spaces inside the body;
            // the seek's extra data is expected merged into the body, so "to" reads 9.
            assertEquals(9, new JSONObject(server.reports.get(2).split(" ", 2)[1]).getInt("to"));
            JSONObject error = new JSONObject(server.reports.get(4).split(" ", 2)[1]);
            assertEquals(-1004, error.getInt("error"));
            assertEquals("io", error.getString("errorInfo"));
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop();
        }
    }
}
