/*
 * Collects statistics events and diagnostic strings for the player. JSON events pass through
 * record, which hands them to a background write into the store's current file, but only while
 * ueStore.isSub03Enabled is true; flush writes synchronously instead. Keys and versions sit in
 * static fields set by the setters. getRecords joins them with the static record and error lists
 * into one JSON string, and getEvents reads back the store's backup file. addEvent has an effect
 * only after the shared instance exists, through getInstance or apply.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigStore {
    private static final String TAG = ConfigStore.class.getSimpleName();

    private static volatile ConfigStore instance = null;

    private Context appContext = null;

    public static String sdkKey = "";
    public static String sdkVersion = "";
    public static String coreVersion = "";
    public static String extra = "";

    private UserExperienceStore ueStore = null;

    private List<JSONObject> pendingObjects = new ArrayList<JSONObject>();

    /**
     * Both lists are guarded by the ConfigStore class lock: addRecord and addError are static
     * synchronized, and getRecords copies both lists under the same lock.
     */
    private static List<String> records = new ArrayList<String>();
    private static List<String> errors = new ArrayList<String>();

    public static ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }

        return instance;
    }

    private ConfigStore(Context context) {

        // With a null context both appContext and ueStore stay null, so record drops every later
        // event.
        if (context == null) {
            return;
        }

        appContext = context.getApplicationContext();

        if (null == appContext) {
            Log.e(TAG, "Error occurs with mContext");
        }

        ueStore = UserExperienceStore.getInstance(context);

    }

    public static void setSdkKey(String key) {
        if ("".equals(key)) {
            return ;
        }
        sdkKey = key;
        UserExperienceStore.setUserTag(sdkKey);

    }


    public static void setSdkVersion(String version) {
        if ("".equals(version)) {
            return ;
        }
        sdkVersion = version;
    }

    public static void setCoreVersion(String version) {
        if ("".equals(version)) {
            return ;
        }
        coreVersion = version;
    }

    public static void setExtra(String extra) {
        if ("".equals(extra)) {
            return ;
        }
        ConfigStore.extra = extra;
    }

    /** Records one statistics event (player or DLNA) in the settings store's current file. */
    public static void apply(Context context, JSONObject event) {
        ConfigStore store = getInstance(context);
        if (store != null && event != null) {
            store.record(event);
        }
    }

    /**
     * Parses the string as one JSON object. Text that is not valid JSON is logged and dropped, and
     * nothing is recorded if no instance has been created yet.
     */
    public static void addEvent(String info) {
        try {
            if (instance != null) {
                instance.record(new JSONObject(info));
            }
        } catch (JSONException e) {
            Log.e(TAG, "event is not JSON: " + info);
        }
    }

    public static synchronized void addRecord(String info) {
        records.add(info);
    }

    public static synchronized void addError(String info) {
        errors.add(info);
    }

    private void record(JSONObject item) {
        // While the check is false, events are dropped rather than queued, so nothing recorded
        // during that time reaches the file later.
        if (ueStore == null || !ueStore.isSub03Enabled(appContext)) {
            return;
        }
        synchronized (pendingObjects) {
            // The list holds only this one event, because it is cleared right after the hand-off,
            // under the same lock that flush and clearEvents take.
            pendingObjects.add(item);
            ueStore.writeInBackground(UserExperienceStore.CURRENT_FILE_NAME, pendingObjects);
            pendingObjects.clear();
        }
    }

    /** Writes what is still pending; waits for a background write in progress. */
    public void flush() {
        synchronized (pendingObjects) {
            ueStore.write(UserExperienceStore.CURRENT_FILE_NAME, pendingObjects);
            pendingObjects.clear();
        }
    }

    public void clearEvents() {
        synchronized (pendingObjects) {
            pendingObjects.clear();
        }
    }

    /** The events being posted: the JSON array in the store's backup file, or null. */
    public String getEvents() {
        return ueStore.readFile(UserExperienceStore.BACKUP_FILE_NAME);
    }

    /** The keys and versions set here, with the records and errors added. */
    public String getRecords() {
        // The result has the keys ak, sdkVersion, coreVersion, mode, records and errors; for
        // example, one added record r gives records as ["r"] and errors as []. A JSONException
        // yields null.
        JSONObject json = new JSONObject();
        try {
            json.put("ak", sdkKey);
            json.put("sdkVersion", sdkVersion);
            json.put("coreVersion", coreVersion);
            json.put("mode", extra);
            synchronized (ConfigStore.class) {
                json.put("records", new JSONArray(records));
                json.put("errors", new JSONArray(errors));
            }
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }
}
