/*
 * Decides whether the app key may use each of eight numbered sub-features and caches the server's
 * answer in private SharedPreferences. check, run on its own thread by checkAsync, calls queryAuth
 * whenever the cached access key, auth time, timeout or time signature is missing, stale or
 * mismatched. queryAuth starts one background requestAuth, which sends a signed GET and hands the
 * body to parseResponse. parseResponse verifies the response signature against the device id, then
 * stores per-sub-type flags, the timeout, the current time and a new time signature. isAuthorized
 * reads those flags on demand.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAuth {
    private static final String TAG = VideoAuth.class.getSimpleName();

    private static final String PREFS_NAME = CodecUtil.hash("cyberplayer_auth");

    private Context appContext = null;

    private volatile static VideoAuth instance = null;

    /**
     * Each code maps to the preference key au_sub_XX and, in responses, to au_XX.
     */
    private static final List<String> SUB_TYPES = Collections.unmodifiableList(Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08"));

    /**
     * The flag is set on the calling thread before a query thread starts and cleared when that
     * thread ends, so queryAuth calls in between return without starting another query.
     */
    private boolean querying = false;
    
    /**
     * Static, so setKeys applies to the shared instance. Empty strings mean not configured:
     * isAuthorized then answers false and queryAuth does nothing.
     */
    private static String appKey = "";
    private static String secretKey = "";
    /**
     * Set from DeviceIdUtil when the instance is built; while it is empty, queryAuth does nothing.
     */
    private static String uuid = "";

    private VideoAuth(Context context) {
        PermissionChecker.checkPermission(context, "android.permission.WRITE_SETTINGS");
        appContext = context.getApplicationContext();
        uuid = DeviceIdUtil.getDeviceId(appContext);
    }

    /**
     * A secret shorter than 16 characters clears both keys. Otherwise a 16-character ak keeps the
     * whole secret and any other ak length keeps only the first 16 characters; for example, a
     * 10-character ak with a 20-character secret stores 16 characters.
     */
    public static void setKeys(String ak, String secret) {
        if (secret.length() < 16) {
            appKey = "";
            secretKey = "";
        } else {
            appKey = ak;
            if (16 == appKey.length()) {
                secretKey = secret;
            } else {
                secretKey = secret.substring(0, 16);
            }
        }
    }

    public static VideoAuth getInstance(Context context) {
        if (null == context) {
            Log.e(TAG, "Error occurs with mContext");
            return null;
        }

        if (null == instance) {
            instance = new VideoAuth(context);
        }

        return instance;
    }

    public void checkAsync() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                check();
            }
        };
        new Thread(task, "CyberplayerAuCheck").start();
    }

    /**
     * getTimeout and getAuthTime run first and may already start a query. The later queryAuth
     * calls then return at once, because the querying flag is already set.
     */
    private void check() {
        long timeout = getTimeout();
        long authTime = getAuthTime();
        long currentTime = System.currentTimeMillis();
        // A stored access key that is missing or differs from the current app key means the cache
        // belongs to another key.
        if (false == appKey.equals(getAccess())) {
            queryAuth();
        } else if (timeout <= 0 || authTime <= 0) {
            queryAuth();
        } else {
            // For example, with the default timeout of 604800000 ms, an auth time more than seven
            // days old forces a new query.
            if (currentTime - authTime > timeout) {
                queryAuth();
            } else {
                // The stored sign must equal the hash of auth time, timeout and secret key, so an
                // edited time or timeout in the preferences forces a query.
                if (false == verifyTimeSign(authTime, timeout, getSign())) {
                    queryAuth();
                } else {
                    // The results are discarded; these calls only start a query for any sub-type
                    // that has no stored flag.
                    for (String subType : SUB_TYPES) {
                        isAuthorized(subType);
                    }
                }
            }
        }
    }

    private boolean isQuerying() {
        return querying;
    }

    private void setQuerying(boolean querying) {
        this.querying = querying;
    }

    /**
     * A stored flag of -1 (never stored) starts a query and still answers true, 0 answers false,
     * and any other value answers true. Missing keys or an unknown sub-type answer false, and a
     * null context answers true.
     */
    public boolean isAuthorized(String subType) {
        boolean result = true;

        if (null == appContext) {
            Log.e(TAG, "Error occurs with mContext");
            return result;
        }

        String appKey = VideoAuth.appKey;
        String secretKey = VideoAuth.secretKey;
        if (appKey.equals("") || secretKey.equals(""))
            result = false;
        else {
            if (false == SUB_TYPES.contains(subType))
                result = false;
            else {
                SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                int authSub = sp.getInt("au_sub_" + subType, -1);
                if (-1 == authSub) {
                    queryAuth();
                } else if (0 == authSub) {
                    result = false;
                }
            }
        }

        return result;
    }

    private String getAccess() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString("access", null);
    }

    private long getAuthTime() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long time = sp.getLong("time", -1);
        // A missing time starts a query and reports 0, which check treats as no valid
        // authorization.
        if (-1 == time) {
            queryAuth();
            return 0;
        }
        return time;
    }

    private long getTimeout() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long timeout = sp.getLong("timeout", -1);
        if (-1 == timeout) {
            // The default is seven days: 7*24*60*60*1000 = 604800000 ms, which fits in an int. It
            // is saved so that the next time signature uses the same value.
            timeout = 7 * 24 * 60 * 60 * 1000;
            saveTimeout(timeout);
        }
        return timeout;
    }

    private String getSign() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String auth = sp.getString("sign", null);
        // A missing sign starts a query but null is still returned, so verifyTimeSign then reports
        // false.
        if (auth == null)
            queryAuth();
        return auth;
    }

    private void queryAuth() {
        // No query runs without both keys and a device id, or while another query is running.
        if (appKey.equals("") || secretKey.equals("") || isQuerying() || uuid.equals(""))
            return;
        else {
            setQuerying(true);

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Connectivity is checked here and again in requestAuth; the flag is cleared
                    // after requestAuth returns, whether or not a request was sent.
                    if (NetworkUtil.isConnected(appContext)) {
                        requestAuth();
                    }
                    setQuerying(false);
                }
            };
            new Thread(task, "CyberplayerAuQuery").start();
        }
    }

    private String readStream(InputStream is) {
        return CodecUtil.readString(is);
    }

    /**
     * The request signature hashes the time, the fixed word req_videoauth and cuk, which
     * requestAuth sets to the secret key.
     */
    private String buildRequestSign(String time, String cuk) {
        return makeSign(time, "req_videoauth", cuk);
    }

    /**
     * The response signature uses the word res_videoauth, and parseResponse passes the device id
     * as cuk.
     */
    private boolean verifySign(String time, String cuk, String sign) {
        boolean result = false;

        String item = makeSign(time, "res_videoauth", cuk);
        if (sign.equals(item))
            result = true;

        return result;
    }

    private boolean verifyTimeSign(long time, long timeout, String sign) {
        boolean result = false;

        if (sign == null)
            return result;

        String item = makeTimeSign(time, timeout, secretKey);
        if (sign.equals(item))
            result = true;

        return result;
    }

    /**
     * Concatenates the parts, URL-encodes the result as UTF-8 and hashes it with CodecUtil.hash;
     * on an encoding error the empty string is returned.
     */
    private String makeSign(String time, String keyword, String cuk) {
        String result = "";

        try {
            result = CodecUtil.hash(URLEncoder.encode(time + keyword + cuk, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the same scheme over the decimal auth time, timeout and secret key; this sign ties the
     * cached time and timeout to the current secret.
     */
    private String makeTimeSign(long time, long timeout, String secretKey) {
        String result = "";

        try {
            result = CodecUtil.hash(URLEncoder.encode(String.valueOf(time) + String.valueOf(timeout) + secretKey, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Every save uses commit, which writes synchronously, so the value is on disk before the next
     * read in check or isAuthorized.
     */
    private void saveInt(String name, int value) {
        SharedPreferences p = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor e = p.edit();
        e.putInt(name, value);
        e.commit();
    }

    private void saveAccess(String value) {
        SharedPreferences p = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor e = p.edit();
        e.putString("access", value);
        e.commit();
    }

    private void saveTimeout(long value) {
        SharedPreferences p = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor e = p.edit();
        e.putLong("timeout", value);
        e.commit();
    }

    private void saveTime(long value) {
        SharedPreferences p = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor e = p.edit();
        e.putLong("time", value);
        e.commit();
    }

    private void saveSign(String value) {
        SharedPreferences p = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor e = p.edit();
        e.putString("sign", value);
        e.commit();
    }

    /**
     * Stores 0 for every sub-type, which makes isAuthorized answer false for all of them.
     */
    private void clearSubAuth() {
        for (String subType : SUB_TYPES)
            saveInt("au_sub_" + subType, 0);
    }

    private void parseResponse(String responseString) {
        try {
            // A missing time, sign or other required field throws JSONException. The catch then
            // ends parsing and keeps whatever was already saved.
            JSONObject root = new JSONObject(responseString);
            long authTime = root.getLong("time");
            String sign = root.getString("sign");
            // A wrong signature leaves every cached value unchanged.
            if (false == verifySign(String.valueOf(authTime), uuid, sign))
                return;
            else {
                if (root.has("errno")) {
                    // errno is optional, but when it is present it must be 200.
                    if (root.getInt("errno") != 200)
                        return;
                }

                // The access key is saved before 01 is checked, so it is stored even when 01 is
                // empty and nothing else changes.
                saveAccess(VideoAuth.appKey);

                String mainResult = root.getString("01");
                if (TextUtils.isEmpty(mainResult))
                    return;
                // An 01 value of "0" revokes every sub-type. Otherwise each au_XX in object 02
                // sets its flag, and a value that is not an integer is skipped, keeping the old
                // flag.
                if (mainResult.equals("0")) {
                    clearSubAuth();
                } else {
                    JSONObject subResults = root.getJSONObject("02");
                    for (String subType : SUB_TYPES) {
                        if (subResults.has("au_" + subType)) {
                            int value = 1;
                            try {
                                value = Integer.parseInt(subResults.getString("au_" + subType));
                            } catch (Exception e) {
                                continue;
                            }
                            saveInt("au_sub_" + subType, value);
                        }
                    }
                }
                long timeout = 7 * 24 * 60 * 60 * 1000;
                if (root.has("timeout")) {
                    // timeout is given in days, and values below 3 or above 10 fall back to 7. The
                    // cast truncates before the multiplication, so 5.9 days becomes 5 * 86400000 =
                    // 432000000 ms.
                    double daysDouble = root.getDouble("timeout");
                    if (daysDouble < 3 || daysDouble > 10)
                        daysDouble = 7;

                    timeout = (long) daysDouble * 24 * 60 * 60 * 1000;

                    saveTimeout(timeout);
                } else {
                    timeout = getTimeout();
                }

                // The auth time is the local clock at parse time, not the server's time, and the
                // new sign covers it together with the timeout just chosen.
                authTime = System.currentTimeMillis();
                saveTime(authTime);
                saveSign(makeTimeSign(authTime, timeout, secretKey));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestAuth() {
        if (false == NetworkUtil.isConnected(appContext))
            return;

        // The server receives ak, time, sign, device id and platform; the secret key enters only
        // through the sign.
        String time = String.valueOf(System.currentTimeMillis());
        String sign = buildRequestSign(time, secretKey);
        Uri requestUri = Uri.parse("http://videoauth.example").buildUpon().path("/mediasdk/video")
                .appendQueryParameter("method", "sdkauth").appendQueryParameter("ak", appKey)
                .appendQueryParameter("time", time).appendQueryParameter("sign", sign)
                .appendQueryParameter("uuid", uuid).appendQueryParameter("platform", "Android").build();

        HttpClientWrapper httpClient = new HttpClientWrapper(appContext);
        HttpGet httpGet = new HttpGet(requestUri.toString());
        try {
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            // Responses other than 200, and every exception caught below, leave the cache as it
            // was.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = response.getEntity();
                // Gzip-encoded bodies are read through decompression; any other body is read raw.
                InputStream is = GzipHelper.openEntityStream(httpEntity);
                if (null == is)
                    is = httpEntity.getContent();
                String responseString = readStream(is);
                parseResponse(responseString);
            }
        } catch (ClientProtocolException e) {
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        } finally {
            // Runs on every path, including the returns in the catch blocks.
            httpClient.shutdown();
        }
    }
}
