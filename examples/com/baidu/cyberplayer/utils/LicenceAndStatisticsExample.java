/*
 * Clears the static singletons first, then starts three local servers and runs one flow against
 * each. The first sets keys and asks VideoAuth twice, before and after the licence server answers.
 * The second applies a config and backdates the last update before checkAndSend. The third sets
 * the access key and reports a play. Each step waits on its server before printing what it
 * received, and finally stops all three servers.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;

import com.baidu.cyberplayer.standin.LicenceServer;
import com.baidu.cyberplayer.standin.StatServer;
import com.baidu.cyberplayer.standin.StatisticsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Asks the (always refusing) licence stand-in, uploads a recorded statistics event to the
 * statistics stand-in, and sends a play report to the report stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndStatisticsExample {
    @Test
    public void run() throws Exception {
        // the singletons hold the application of the run that made them (another example in this JVM)
        for (Class<?> c : new Class<?>[] {VideoAuth.class, StatisticPoster.class, ConfigStore.class, UserExperienceStore.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        LicenceServer licence = LicenceServer.start();
        StatisticsServer statistics = StatisticsServer.start();
        StatServer reports = StatServer.start();
        try {
            VideoAuth.setKeys("0123456789abcdef", "fedcba9876543210");
            VideoAuth auth = VideoAuth.getInstance(app);
            System.out.println("before the check, http playback authorized: " + auth.isAuthorized("01"));
            licence.await(1, 10000);
            // Extra real time after the request arrives, so the answer is applied before
            // isAuthorized is read again.
            Thread.sleep(500);
            System.out.println("licence server answered; http playback authorized: " + auth.isAuthorized("01"));

            StatisticPoster.setAppKey("0123456789abcdef");
            ConfigStore.apply(app, new JSONObject().put("01", "010101").put("04", "http://media/a.mp4").put("08", 42));
            Thread.sleep(500);
            // Moves the update time back two days, 2 × 24 × 3600 × 1000 = 172,800,000 ms, so
            // checkAndSend sees an old update.
            UserExperienceStore.getInstance(app).saveUpdateTime(app, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
            StatisticPoster.getInstance(app).checkAndSend();
            statistics.await(1, 10000);
            System.out.println("statistics server received: " + statistics.payloads);

            StatInfoManager.getInstance(app).setAk("0123456789abcdef");
            RestStatReporter.getInstance(app).reportPlay("http://media/a.mp4", null);
            // Waits up to 20000 for one report, twice the 10000 given to the other servers.
            reports.await(1, 20000);
            System.out.println("report server received: " + reports.reports);
        } finally {
            licence.stop();
            statistics.stop();
            reports.stop();
        }
    }
}
