/*
 * Collects statistics through static helpers that hand non-empty strings to ConfigStore, then
 * uploads them from background threads. checkAndSend runs shouldSend on a worker thread, and if it
 * passes and the network is up, postRecords builds the payload and starts a PostThread. Timing
 * state lives in UserExperienceStore: the last successful send time, the timeup and timeout
 * windows, the subscription flags and a posting flag. postRecords returns early while the posting
 * flag is set, and PostThread clears it when it finishes. A 200 reply deletes the backup, stamps
 * the send time and feeds the server's settings back into those same stores.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 数据上报类，处理数据上报以及处理返回数据
*/
public final class StatisticPoster {
    /**
     * Holds the application context, so the singleton does not keep a shorter-lived context alive.
     */
    private Context context = null;
    /**
     * Stays empty until setAppKey gets a non-empty key; while empty, appendParams returns null and
     * every upload is abandoned.
     */
    public static String appKey = "";
    private static volatile StatisticPoster instance = null;
    private ConfigStore cache = null;

    private StatisticPoster(Context context) {
        this.context = context.getApplicationContext();
        cache = ConfigStore.getInstance(context);
    }

    /**
     * An empty key is ignored, so an already configured key is not blanked; otherwise the key is
     * also handed to ConfigStore.
     */
    public static void setAppKey(String key) {
        if ("".equals(key)) {
            return;
        }
        StatisticPoster.appKey = key;
        ConfigStore.setSdkKey(appKey);
    }

    /**
     * 添加事件
     *
     * @param info
     */
    public static void addRecord(String info) {
        // Empty strings are dropped here; the same guard is used by addError, addEvent and the
        // version and extra setters.
        if ("".equals(info)) {
            return;
        }
        ConfigStore.addRecord(info);
    }

    /**
     * 添加错误
     *
     * @param info
     */
    public static void addError(String info) {
        if ("".equals(info)) {
            return;
        }
        ConfigStore.addError(info);
    }

    /**
     * 添加事件
     *
     * @param info
     */
    public static void addEvent(String info) {
        if ("".equals(info)) {
            return;
        }
        ConfigStore.addEvent(info);
    }

    public static void setSdkVersion(String version) {
        if ("".equals(version)) {
            return ;
        }
        ConfigStore.setSdkVersion(version);
    }

    public static void setCoreVersion(String version) {
        if ("".equals(version)) {
            return ;
        }
        ConfigStore.setCoreVersion(version);
    }

    public static void setExtra(String extra) {
        if ("".equals(extra)) {
            return ;
        }
        ConfigStore.setExtra(extra);
    }

    /**
     * Only the context of the first call builds the instance; later callers get that instance
     * whatever context they pass.
     */
    public static StatisticPoster getInstance(Context context) {
        if (instance == null) {
            instance = new StatisticPoster(context);
        }
        return instance;
    }


    /**
     * 生成上报的json数据
     * @return 返回json数据
     */
    public String buildPayload() {
        // Each section is added only when its subscription flag is on: "01" is a fixed version
        // string, "02" is the records parsed as a JSON object, and "03" is the events parsed as a
        // JSON array.
        JSONObject payload = new JSONObject();
        UserExperienceStore psetting = UserExperienceStore.getInstance(context);

        try {
            if (psetting.isSub01Enabled(context)) {
                payload.put("01", "1.1");   // version
            }
            if (psetting.isSub02Enabled(context)) {
                String records = cache.getRecords();
                if (!TextUtils.isEmpty(records)) {
                    payload.put("02", new JSONObject(records));
                }
            }
            if (psetting.isSub03Enabled(context)) {
                String events = cache.getEvents();
                if (!TextUtils.isEmpty(events)) {
                    payload.put("03", new JSONArray(events));
                }
            }
        } catch (JSONException e) {
            // A JSONException skips the remaining sections, but the partly filled payload is still
            // compressed and returned.
            e.printStackTrace();
        }

        // 压缩后替换前两个字节，再做 base64 编码
        byte[] compressed = null;
        try {
            compressed = CompressUtil.compress(payload.toString());
            // The first two bytes of the compressed output are overwritten with fixed values
            // before encoding, so this only works when compression yields at least two bytes.
            compressed[0] = 0x75;
            compressed[1] = 0x7b;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null == compressed) {
            // Null only when compression threw; postRecords still starts the upload with this null
            // value.
            return null;
        } else {
            return Base64.encodeToString(compressed, Base64.DEFAULT);
        }
    }

    /**
     * 检查数据是否应该上报
     */
    public void checkAndSend() {
        // Runs on a worker thread because shouldSend reads file sizes and may flush and rotate
        // files.
        Runnable checkTask = new Runnable() {
            public void run() {
                if (shouldSend()) {
                    if (NetworkUtil.isConnected(context)) {
                        postRecords();
                    }
                }
            }
        };
        try {
            new Thread(checkTask, "CyberplayerCheckSendS").start();
        } catch (OutOfMemoryError ex) {
            // If the thread cannot be created, this check is simply skipped until the next call.
            Log.e("StatisticPoster", "OutOfMemoryError when CyberplayerCheckSendS");
        }
    }

    /**
     * 根据条件判断数据是否要上报
     *
     * @return 返回true表示需要上报
     */
    private boolean shouldSend() {
        // Decides from the age of the last successful send and the backup file. Example, with
        // timeup 1 day and timeout 12 days: at 3 days the file is sent if non-empty, otherwise
        // ConfigStore is flushed and rotated first. At 0.5 days it is sent only if the file
        // already has data. At 13 days the events are dropped and nothing is sent.
        UserExperienceStore psetting = UserExperienceStore.getInstance(context);
        File events = new File(context.getFilesDir(), UserExperienceStore.BACKUP_FILE_NAME);

        long timeout = psetting.getTimeout();
        long now = System.currentTimeMillis();
        long timeup = psetting.getTimeUp();
        long sentTime = psetting.getUpdateTime(context);

        long distance = now - sentTime;
        if (distance >= timeup && distance <= timeout) {
            if (events.length() > 0) {
                return true;
            } else {
                // Flush, then rotate, so that freshly cached data lands in the backup file before
                // its length is checked again.
                ConfigStore.getInstance(context).flush();
                psetting.rotateFile();

                return events.length() > 0;
            }
        } else if (events.length() > 0 && distance <= timeout) {
            return true;
        } else if (distance > timeout) {
            // Past the timeout, stale events are discarded, but only while the events subscription
            // is on.
            if (psetting.isSub03Enabled(context)) {
                ConfigStore.getInstance(context).clearEvents();
                psetting.onEventsCleared();
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * The base URL already carries a query string, so the key, device id and platform are appended
     * with '&'.
     */
    private String appendParams(String url) {
        if ("".equals(appKey)) {
            return null;
        }
        url += ("&ak=" + appKey + "&uuid=" + DeviceIdUtil.getDeviceId(context) + "&platform=Android");
        return url;
    }

    public void postRecords() {
        UserExperienceStore psetting = UserExperienceStore.getInstance(context);
        // The posting flag is set before the payload is built, so a second call made meanwhile
        // returns here.
        if (psetting.isPosting()) {
            return;
        }
        psetting.setPosting(true);
        String records = buildPayload();
        // Endpoint for every upload; appendParams adds the per-app parameters inside the thread.
        String url = "http://statistics.example/mediasdk/video?method=androidlog";
        try {
            new PostThread(url, records).start();
        } catch (OutOfMemoryError ex) {
            Log.e("StatisticPoster", "OutOfMemoryError when posting");
        }
    }

    private class PostThread extends Thread {
        private final CharSequence baseUrl;
        private String records = null;

        public PostThread(CharSequence baseUrl, String records) {
            super("Cp_UpdateWorker");
            this.baseUrl = baseUrl;
            this.records = records;
        }

        @Override
        public void run() {
            UserExperienceStore psetting = UserExperienceStore.getInstance(context);
            // Without a network the flag is cleared at once, so a later check can try again.
            if (false == NetworkUtil.isConnected(context)) {
                psetting.setPosting(false);
                return;
            }
            final String url = appendParams(baseUrl.toString());
            if (url == null) {
                UserExperienceStore.getInstance(context).setPosting(false);
                psetting.setPosting(false);
                return;
            }
            HttpClientWrapper restClient = new HttpClientWrapper(context);
            HttpPost httpPost = new HttpPost(url);

            try {
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httpPost.setEntity(buildEntity());
                HttpResponse response = restClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();

                // Only a 200 reply deletes the backup and records the send time; other codes leave
                // both untouched, so shouldSend will pick up the same data again.
                if (statusCode == 200) {
                    psetting.deleteBackup();
                    psetting.saveUpdateTime(context, System.currentTimeMillis()); // 上次发送成功时间
                    InputStream resContent;

                    HttpEntity entity = response.getEntity();
                    // Uses the gunzipped body when the response declares gzip, otherwise the raw
                    // content.
                    InputStream gzipStream = getGzipStream(entity);
                    if (gzipStream != null) {
                        resContent = gzipStream;
                    } else {
                        resContent = entity.getContent();
                    }
                    String strContent = readStream(resContent);
                    handleResponse(strContent);
                }
            } catch (ClientProtocolException e) {
                // Fatal protocol violation
            } catch (IOException e) {
                // Something went wrong at some level while
                // trying to establish a connection with the
                // resource

            } catch (Exception e) {
                // Something else went wrong
            } finally {
                // Runs on every path that reaches the request, including the swallowed exceptions,
                // so the flag is released and the client shut down.
                psetting.setPosting(false);
                restClient.shutdown();
            }
        }

        /**
         * Sends the whole Base64 payload as the single form field "records", URL-encoded as UTF-8.
         */
        private UrlEncodedFormEntity buildEntity() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("records", records));

            UrlEncodedFormEntity uee = null;
            try {
                uee = new UrlEncodedFormEntity(params, "utf-8");
                uee.setContentType("application/x-www-form-urlencoded");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return uee;
        }
    }

    private String readStream(InputStream is) {
        return CodecUtil.readString(is);
    }

    /**
     * Applies server settings from the reply; a missing "master" or "sub" throws and is caught,
     * leaving settings unchanged.
     */
    private void handleResponse(String content) {
        JSONObject json = null;
        try {
            json = new JSONObject(content);
            // An "error" field other than 200 means the reply is ignored completely.
            if (json.has("error") && json.getInt("error") != 200) {
                return;
            }
            String master = json.getString("master");
            if (TextUtils.isEmpty(master)) {
                ConfigStore.getInstance(context).clearEvents();
                UserExperienceStore.getInstance(context).onEventsCleared();
            } else if (master.equals("0")) { // master=0
                UserExperienceStore psetting = UserExperienceStore.getInstance(context);
                psetting.resetSubscriptions();
                ConfigStore.getInstance(context).clearEvents();
                psetting.onEventsCleared();

            } else {
                JSONObject sub = json.getJSONObject("sub");

                UserExperienceStore psetting = UserExperienceStore.getInstance(context);
                // 1) 更新开关数据
                for (String key : UserExperienceStore.SUB_TYPES) {
                    if (sub.has(key)) {
                        // Each known subscription type present in "sub" is stored as a flag, true
                        // only for the string "1".
                        psetting.setFlag("ue_sub_" + key, sub.getString(key).equals("1"));
                    }
                }
                // 2) 更新events数据状态
                if (sub.has("03") && sub.getString("03").equals("0"))
                {
                    ConfigStore.getInstance(context).clearEvents();
                    psetting.onEventsCleared();
                }

                // 3) 更新timeout
                if (json.has("timeout")) {
                    double value = json.getDouble("timeout");
                    // Days, limited to 7–30; for example 5 is out of range and becomes 12 days,
                    // stored as 1,036,800,000 ms.
                    if (value < 7 || value > 30) {
                        value = 12;
                    }
                    psetting.setTimeout((long) (value * 86400000));
                }

                // 4) 更新threshold
                if (json.has("threshold")) {
                    double value = json.getDouble("threshold");
                    // Values outside 1–300 fall back to 3 and are stored unscaled.
                    if (value < 1 || value > 300) {
                        value = 3;
                    }
                    psetting.setThreshold(value);
                }

                // 5) 更新timeup
                if (json.has("timeup")) {
                    double value = json.getDouble("timeup");
                    // Days, limited to 1–10; for example 0.5 becomes 1 day, stored as 86,400,000
                    // ms.
                    if (value < 1 || value > 10) {
                        value = 1;
                    }
                    psetting.setTimeUp((long) (value * 86400000));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private InputStream getGzipStream(HttpEntity entity) throws IOException {
        InputStream gzipStream = null;
        Header header = entity.getContentEncoding();
        // Matches "gzip" anywhere in Content-Encoding, ignoring case; otherwise it returns null
        // and the caller reads the plain content.
        if (header != null && header.getValue().toLowerCase().indexOf("gzip") != -1) {
            gzipStream = new GZIPInputStream(entity.getContent());
        }
        return gzipStream;
    }
}
