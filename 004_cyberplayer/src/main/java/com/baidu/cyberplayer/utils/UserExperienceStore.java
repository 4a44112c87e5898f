/*
 * Stores batches of JSON event records in a Base64-encoded file in the app's private files
 * directory, keeping one current file and one backup. It also keeps related settings in the
 * "settings_preference" SharedPreferences. A write reads and decodes the target file, adds the new
 * records to its JSON array, and writes the whole re-encoded array back. It then moves the current
 * file to the backup once the current file reaches the size threshold, unless the posting flag is
 * set. writeInBackground gives a copy of the records to a worker thread, and that thread calls the
 * synchronized write, so writes through the single instance run one at a time.
 */
package com.baidu.cyberplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户体验统计数据的本地文件存储及相关配置
 */
public final class UserExperienceStore {

    private static final String TAG = UserExperienceStore.class.getSimpleName();

    private static int BUFFER_SIZE = 1024 * 5;

    /**
     * The file names come from CodecUtil.hash of fixed strings. Records are appended to the
     * current file, and the backup receives the current file when it is rotated.
     */
    public static final String CURRENT_FILE_NAME = CodecUtil.hash("cyberplayer_ue_1");

    public static final String BACKUP_FILE_NAME = CodecUtil.hash("cyberplayer_ue_2");

    private Context mContext = null;

    /**
     * setUserTag ignores only the empty string, so a null tag is still stored, and once a tag is
     * set it cannot be reset to "" through the setter.
     */
    public static String userTag = "";

    /**
     * 单例引用
     */
    private volatile static UserExperienceStore INSTANCE = null;

    /**
     * rotateFileIfFull reads this flag. While it is true, a full current file is not rotated, so
     * writes keep appending past the threshold.
     */
    private boolean posting = false;

    public boolean isPosting() {
        return this.posting;
    }

    public void setPosting(boolean posting) {
        this.posting = posting;
    }

    /**
     * resetSubscriptions turns these codes into the keys "ue_sub_01", "ue_sub_02" and "ue_sub_03",
     * which are the same keys the isSub0xEnabled getters read.
     */
    public static final List<String> SUB_TYPES = Collections.unmodifiableList(Arrays.asList("01", "02", "03"));

    private UserExperienceStore(Context context) {
        // Keeps the application context rather than the caller's context, because the single
        // instance lives as long as the process.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Returns null for a null context. The first non-null context creates the instance, and
     * contexts passed in later calls are ignored.
     */
    public static synchronized UserExperienceStore getInstance(Context context) {
        if (null == context) {
            Log.e(TAG, "Error occurs with mContext");
            return null;
        }

        if (INSTANCE == null) {
            INSTANCE = new UserExperienceStore(context);
        }
        return INSTANCE;
    }

    public static void setUserTag(String tag) {
        if ("".equals(tag)) {
            return;
        }
        userTag = tag;
    }

    public void writeInBackground(final String fileName, final List<JSONObject> items) {
        if (TextUtils.isEmpty(fileName) || null == items || items.size() == 0) {
            return;
        }

        try {
            // If starting the thread throws OutOfMemoryError, the error is logged and these
            // records are not written.
            new FileWriteThread(fileName, items).start();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError when writing ");
        }
    }

    /**
     * Synchronized because each write reads, merges and rewrites the whole file. If two calls
     * overlapped, one call's records could overwrite the other's. Rotation runs after the write so
     * that the size check sees the new content, but it always checks the current file, whatever
     * fileName was written.
     */
    synchronized public void write(String fileName, final List<JSONObject> items) {
        if (TextUtils.isEmpty(fileName) || null == items || items.size() == 0) {
            return;
        }
        writeFile(fileName, items);
        rotateFileIfFull();
    }

    private void writeFile(String fileName, List<JSONObject> items) {
        // Creating the file first lets openFileInput succeed on the very first write.
        createFileIfMissing(fileName);

        String prevContent = null;
        InputStream instream = null;
        OutputStream outstream = null;

        try {
            instream = mContext.openFileInput(fileName);
            // An empty file leaves prevContent null, so the new items are written as a fresh
            // array.
            if (instream != null && instream.available() > 0) {
                instream = new Base64InputStream(instream, Base64.DEFAULT);
                prevContent = CodecUtil.readString(instream);
            }

            // openFileOutput truncates the file, so the old content must be fully read before this
            // line, or it would be gone.
            outstream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            // The Base64 stream encodes bytes as they are written, and closing it in finally
            // writes its remaining encoded output.
            outstream = new Base64OutputStream(outstream, Base64.DEFAULT);
            if (TextUtils.isEmpty(prevContent)) {
                writeJsonArray(outstream, items);
            } else {
                appendJsonArray(outstream, prevContent, items);
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                }
            }
            if (outstream != null) {
                try {
                    outstream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void rotateFileIfFull() {
        File fileStore = mContext.getFilesDir();
        boolean isFull = false;

        File file = new File(fileStore + "/" + CURRENT_FILE_NAME);
        // The threshold is in kilobytes, so the default of 3 gives 3072 bytes, compared against
        // the encoded file length.
        int maxSize = (int) (getThreshold() * 1024);
        if (file.length() >= maxSize) {
            isFull = true;
        }

        // Rotation happens only when the current file has reached the threshold and no post is
        // running; in every other case the files stay as they are.
        if (!isFull || isPosting()) {
            return;
        }

        // Any existing backup is deleted so the rename can take its name, and records still in
        // that backup are discarded.
        file = new File(fileStore, BACKUP_FILE_NAME);
        if (file.exists()) {
            mContext.deleteFile(BACKUP_FILE_NAME);
        }
        if (true == new File(fileStore + "/" + CURRENT_FILE_NAME).renameTo(file)) {
            // 重命名成功后，将原current文件名创建
            try {
                // Recreates an empty current file under the old name for later writes.
                if (true != new File(fileStore, CURRENT_FILE_NAME).createNewFile()) {
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Unlike rotateFileIfFull, this ignores the size threshold and the posting flag. Any non-empty
     * current file becomes the backup.
     */
    public void rotateFile() {
        File fileStore = mContext.getFilesDir();
        File file = new File(fileStore + "/" + CURRENT_FILE_NAME);
        boolean hasRecords = false;
        // File.length also returns 0 for a missing file, so a missing or empty current file is
        // never rotated.
        if (file.length() > 0) {
            hasRecords = true;
        }

        if (!hasRecords) {
            return;
        }
        file = new File(fileStore, BACKUP_FILE_NAME);
        if (file.exists()) {
            mContext.deleteFile(BACKUP_FILE_NAME);
        }
        if (true == new File(fileStore + "/" + CURRENT_FILE_NAME).renameTo(file)) {
            // 重命名成功后，将原current文件名创建
            try {
                if (true != new File(fileStore, CURRENT_FILE_NAME).createNewFile()) {
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns null when the file is missing or empty, or when reading fails. Otherwise it returns
     * the decoded JSON array text.
     */
    public String readFile(String fileName) {
        File fileStore = mContext.getFilesDir();
        String dir = fileStore + "/" + fileName;
        if (!new File(dir).exists()) {
            return null;
        }

        String prevContent = null;
        InputStream instream = null;
        try {
            instream = mContext.openFileInput(fileName);
            if (instream != null && instream.available() > 0) {
                instream = new Base64InputStream(instream, Base64.DEFAULT);
                prevContent = CodecUtil.readString(instream);
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return prevContent;
    }

    public void deleteBackup() {
        mContext.deleteFile(BACKUP_FILE_NAME);
    }

    public void saveUpdateTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("updateinfo", time);
        editor.commit();
    }

    public long getUpdateTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        // A stored 0 counts as unset. The first call stores the current time, so later calls
        // return that same first-call time.
        long time = pref.getLong("updateinfo", 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            saveUpdateTime(context, time);
        }
        return time;
    }

    public boolean isSub03Enabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        // A subtype that was never set counts as enabled. Only setFlag or resetSubscriptions can
        // turn it off.
        return pref.getBoolean("ue_sub_03", true);
    }
    
    public boolean isSub01Enabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        return pref.getBoolean("ue_sub_01", true);
    }
    
    public boolean isSub02Enabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        return pref.getBoolean("ue_sub_02", true);
    }

    private void writeJsonArray(OutputStream outstream, List<JSONObject> items) {
        if (null == outstream || null == items || items.size() == 0) {
            return;
        }

        // Builds a new array from the items alone. getBytes uses the platform default charset.
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }

        try {
            outstream.write(array.toString().getBytes());
            outstream.flush();
        } catch (IOException e) {
        }
    }

    private void appendJsonArray(OutputStream outstream, String prevContent,
                                 List<JSONObject> items) {
        if (null == outstream || null == items || items.size() == 0) {
            return;
        }

        try {
            // The new items go after the old ones, so a file holding [a,b] plus the items [c]
            // becomes [a,b,c].
            JSONArray array = new JSONArray(prevContent);
            for (JSONObject item : items) {
                array.put(item);
            }

            outstream.write(array.toString().getBytes());
            outstream.flush();

        } catch (JSONException e) {
            // the file, already truncated, keeps at least the new items
            writeJsonArray(outstream, items);
        } catch (IOException e) {
        }
    }

    /**
     * 保存timeout（毫秒）
     */
    public void setTimeout(long timeout) {
        SharedPreferences pref = mContext.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("timeout", timeout);
        editor.commit();
    }

    /**
     * 保存timeup（毫秒）
     */
    public void setTimeUp(long timeup) {
        SharedPreferences pref = mContext.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("timeup", timeup);
        editor.commit();
    }

    /**
     * 统计数据文件大小上限（K）
     */
    public void setThreshold(double threshold) {
        SharedPreferences pref = mContext.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The threshold is stored as a float, so a double value may lose precision. getThreshold
        // later keeps it only if it lies between 1 and 300.
        editor.putFloat("threshold", (float) threshold);
        editor.commit();
    }

    public void setFlag(String type, boolean flag) {
        SharedPreferences pref = mContext.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(type, flag);
        editor.commit();
    }

    public void resetSubscriptions() {
        // Sets every listed subtype to false, so each isSub0xEnabled call returns false until
        // setFlag turns it back on.
        for (String type : SUB_TYPES) {
            setFlag("ue_sub_" + type, false);
        }
    }

    private float getThreshold() {
        SharedPreferences p = mContext.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        float threshold = p.getFloat("threshold", 0);
        // An unset value (0) or an out-of-range one such as 500 falls back to 3. The fallback is
        // returned but not stored.
        if (threshold < 1 || threshold > 300) {// 下限1K，上限300K
            threshold = 3;
        }
        return threshold;
    }

    public long getTimeout() {
        SharedPreferences p = mContext.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        long timeout = p.getLong("timeout", 0L);
        // Zero counts as unset and is replaced by 12 days, 1,036,800,000 ms, which is also saved.
        // Any other value, even a negative one, is returned unchanged.
        if (timeout == 0) {
            timeout = 12 * 24 * 60 * 60 * 1000L; // 默认12天
            setTimeout(timeout);
        }
        return timeout;
    }

    public long getTimeUp() {
        SharedPreferences p = mContext.getSharedPreferences("settings_preference",
                Context.MODE_PRIVATE);
        long timeup = p.getLong("timeup", 0L);
        // Any value outside 86,400,000 to 864,000,000 ms falls back to one day, 86,400,000 ms, and
        // the fallback is not saved.
        if (timeup < 1 * 24 * 60 * 60 * 1000L || timeup > 10 * 24 * 60 * 60
                * 1000L) { // 上下限1天-10天
            timeup = 1 * 24 * 60 * 60 * 1000L; // 默认1天
        }
        return timeup;
    }

    /**
     * 删除文件
     */
    public void onEventsCleared() {
        // Removes both the current file and the backup without checking the posting flag.
        File fileStore = mContext.getFilesDir();
        File file = new File(fileStore + "/" + CURRENT_FILE_NAME);
        if (file.exists()) {
            mContext.deleteFile(CURRENT_FILE_NAME);
        }

        file = new File(fileStore, BACKUP_FILE_NAME);
        if (file.exists()) {
            mContext.deleteFile(BACKUP_FILE_NAME);
        }
    }

    private void createFileIfMissing(String fileName) {
        File fileStore = mContext.getFilesDir();
        /** 文件不存在则创建 */
        File file = new File(fileStore, fileName);
        try {
            // An existing file is left untouched. If creation fails, the IOException is ignored.
            if (file.exists() || file.createNewFile()) {
            }
        } catch (IOException e) {
        }
    }

    /**
     * @Description 文件写线程
     */
    private class FileWriteThread extends Thread {

        private String fileName;

        private List<JSONObject> items;

        public FileWriteThread(String fileName, List<JSONObject> items) {
            super("Cp_FileWorker");
            this.fileName = fileName;
            // The list is copied so the caller can change its own list after this returns, but the
            // JSONObjects inside are still the same objects the caller holds.
            this.items = new ArrayList<JSONObject>(items);
        }

        @Override
        public void run() {
            // Calls the synchronized write, so several worker threads write one after another.
            write(fileName, this.items);
        }
    }
}
