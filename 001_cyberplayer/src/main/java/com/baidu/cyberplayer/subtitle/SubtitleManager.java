/*
 * Loads an SRT, ASS or SSA subtitle file, choosing the type by its extension, and keeps the
 * subtitle view in step with the video's playback position. Calls from the caller's thread go as
 * messages to a worker Handler on its own HandlerThread. The worker parses the file, then polls
 * the player every 40 ms, moves an index through the cues, and pushes the matching cue, or null,
 * to the view and listener. Errors travel back as messages to a Handler on the constructing
 * thread, which reports them and stops the worker. start must come first, or seek, speedUp,
 * slowDown and adjustOffset are ignored; release stops the worker, and a later start creates a new
 * one.
 */
package com.baidu.cyberplayer.subtitle;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.subtitle.utils.SubtitleError;
import com.baidu.cyberplayer.subtitle.utils.SubtitleErrorCallback;
import com.baidu.cyberplayer.utils.Logger;
import com.baidu.cyberplayer.utils.SubtitleApi;
import com.baidu.cyberplayer.utils.SubtitleItem;
import com.baidu.cyberplayer.utils.SubtitleParser;
import com.baidu.cyberplayer.utils.SubtitleParserFactory;

import java.util.ArrayList;

public final class SubtitleManager implements SubtitleApi {

    /**
     * Message codes 1001 to 1006 are handled by the worker and 2001 to 2003 by mainHandler; the
     * 300x values are error codes passed to SubtitleError, not message codes.
     */
    private final static int SUBTITLE_INIT = 1001;
    private final static int SUBTITLE_UPDATE = 1002;
    private final static int SUBTITLE_SEEK = 1003;
    private final static int SUBTITLE_SPEED_UP = 1004;
    private final static int SUBTITLE_CATCH_UP = 1005;

    private final static int SUBTITLE_OFFSET = 1006;
    private final static int SUBTITLE_GO_ERROR = 2001;
    private final static int SUBTITLE_GET_POS_ERROR = 2002;
    private final static int SUBTITLE_STOP = 2003;
    private final static int SUBTITLE_START_ERROR = 3002;
    private final static int SUBTITLE_TYPE_ERROR = 3003;
    private final static int SUBTITLE_POS_ERROR = 3004;
    /**
     * Type codes handed to SubtitleParserFactory.createParser; -1 marks an extension that is
     * neither .srt nor .ass/.ssa.
     */
    private final static int SUBTITLE_TYPE_SRT = 0;
    private final static int SUBTITLE_TYPE_ADVANCED = 1;
    private final static int SUBTITLE_TYPE_UNKNOWN = -1;
    /**
     * Polling interval in milliseconds for the UPDATE loop, about 25 checks per second.
     */
    private static final int UPDATE_DELAY = 40;
    private Context context;
    private BVideoView videoView;
    private SubtitleApi.SubtitleListener subtitleListener;
    private SubtitleParser parser;
    private SubtitleView subtitleView;
    private HandlerThread workerThread;
    private SubtitleWorker workerHandler;
    private SubtitleErrorCallback errorCallback;

    private int subtitleType;
    private String subtitleUri;
    /**
     * Volatile because the worker thread reads it in dispatchSubtitle while start, release and
     * mainHandler set it from other threads.
     */
    private volatile boolean running = false;

    /**
     * When either view is missing, the start error is reported through the callback and null is
     * returned; the manager needs both views.
     */
    public static SubtitleManager create(Context context, BVideoView videoView, SubtitleView subtitleView,
                                  SubtitleErrorCallback callback) {
        if (videoView == null || subtitleView == null) {
            SubtitleError.notifyErrorOccurred(context, "", callback, SUBTITLE_START_ERROR,
                    "videoView or subtitleView is null");
            return null;
        }
        return new SubtitleManager(context, videoView, subtitleView, callback);
    }

    private SubtitleManager(Context context, BVideoView videoView, SubtitleView subtitleView,
                            SubtitleErrorCallback callback) {
        this.context = context;
        this.videoView = videoView;
        this.subtitleView = subtitleView;
        this.errorCallback = callback;
    }

    /**
     * Matching ignores case, so "MOVIE.SRT" counts as SRT. For an unknown extension no parser is
     * created and a GO_ERROR is queued on mainHandler, which later stops the worker.
     */
    private void detectType(String subtitleUrl) {
        subtitleUri = subtitleUrl;
        String lowerUri = subtitleUrl.toLowerCase();
        if (lowerUri.endsWith(".ass") || lowerUri.endsWith(".ssa")) {
            subtitleType = SUBTITLE_TYPE_ADVANCED;
        } else if (lowerUri.endsWith(".srt")) {
            subtitleType = SUBTITLE_TYPE_SRT;
        } else {
            subtitleType = SUBTITLE_TYPE_UNKNOWN;
        }

        if (subtitleType == SUBTITLE_TYPE_ADVANCED || subtitleType == SUBTITLE_TYPE_SRT) {
            parser = SubtitleParserFactory.getInstance().createParser(subtitleType);
        } else {
            Logger.warnAll("Subtitle", "Unknown type of the file");
            sendError(mainHandler, SUBTITLE_GO_ERROR, SUBTITLE_TYPE_ERROR, "Unknown type of the file");
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the manager. Both stop paths clear the worker's queue, including the repeating
     * UPDATE, then quit its thread. Setting running to false makes the next start create a new
     * worker.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SubtitleManager.SUBTITLE_GO_ERROR:
                    running = false;
                    workerHandler.removeCallbacksAndMessages(null);
                    workerThread.quit();
                    SubtitleError error = (SubtitleError) msg.obj;
                    SubtitleError.notifyErrorOccurred(context, subtitleUri, errorCallback, error.errorCode,
                            error.errorMsg);
                    break;
                case SubtitleManager.SUBTITLE_GET_POS_ERROR:
                    error = (SubtitleError) msg.obj;
                    SubtitleError.notifyErrorOccurred(context, subtitleUri, errorCallback, error.errorCode,
                            error.errorMsg);
                    // a position error also stops the worker
                case SubtitleManager.SUBTITLE_STOP:
                    running = false;
                    workerHandler.removeCallbacksAndMessages(null);
                    workerThread.quit();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    };

    /**
     * Sends asynchronously, so the error is handled later on the target handler's thread; the
     * worker uses this to reach mainHandler.
     */
    private void sendError(Handler handler, int what, int errorCode, String errorMsg) {
        SubtitleError error = new SubtitleError(errorCode, errorMsg);
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = error;
        handler.sendMessage(msg);
    }


    @Override
    public void release() {
        running = false;
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerThread.quit();
        }
        subtitleUri = null;
        parser = null;
        subtitleView.setSubtitle(null);
        Logger.debug("Subtitle", "The Subtitle  released.");
    }

    @Override
    public void seek(int position) {
        if (!isRunning() || position < 0) {
            return;
        }
        subtitleView.setSubtitle(null);
        if (subtitleListener != null) {
            subtitleListener.onSubtitleUpdate(null);
        }
        postSeek(position);
    }

    /**
     * Pending UPDATE messages are dropped because the SEEK handler sends a fresh one; without this
     * the 40 ms loop would run as two chains.
     */
    private void postSeek(int position) {
        if (workerHandler == null) {
            return;
        }
        workerHandler.removeMessages(SUBTITLE_UPDATE);
        Message m = workerHandler.obtainMessage(SUBTITLE_SEEK);
        m.arg1 = position;
        workerHandler.sendMessage(m);
    }

    @Override
    public void setListener(SubtitleApi.SubtitleListener listener) {
        subtitleListener = listener;
    }

    @Override
    public void start(String subtitleUri) {
        if (TextUtils.isEmpty(subtitleUri)) {
            SubtitleError.notifyErrorOccurred(context, "", errorCallback, SUBTITLE_START_ERROR,
                    "start subtitle uriString is null!");
            return;
        }
        if (running) {
            reset();
        } else {
            startWorker();
        }
        detectType(subtitleUri);
        createPainter();
        // INIT goes through the worker, so parsing happens off the calling thread. It carries this
        // file's parser and name, so a later start or release cannot change what the worker
        // parses. The worker's own reset clears the index and offsets left from an earlier file.
        // A file of unknown type is not parsed; detectType has reported it.
        if (subtitleType != SUBTITLE_TYPE_UNKNOWN) {
            workerHandler.sendMessage(workerHandler.obtainMessage(SubtitleManager.SUBTITLE_INIT,
                    Pair.create(parser, subtitleUri)));
        }
        // Set even for an unknown type; the GO_ERROR that detectType queued sets it back to false
        // once mainHandler handles it.
        running = true;
    }

    /**
     * Runs on the caller's thread and clears only the manager side and the worker's queue.
     */
    private void reset() {
        workerHandler.removeCallbacksAndMessages(null);
        subtitleView.setSubtitle(null);
        if (subtitleListener != null) {
            subtitleListener.onSubtitleUpdate(null);
        }
        subtitleUri = null;
        parser = null;
    }

    private void startWorker() {
        workerThread = new HandlerThread("subtitle Thread");
        workerThread.start();
        workerHandler = new SubtitleWorker(workerThread.getLooper(), mainHandler);
    }

    public int getSubtitleType() {
        return subtitleType;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Only SRT gets a painter. For ASS/SSA and unknown types the view gets a null renderer, so its
     * onDraw draws nothing.
     */
    private void createPainter() {
        SubtitleView.SubtitlePainter painter = null;
        switch (getSubtitleType()) {
            case SUBTITLE_TYPE_SRT:
                painter = new DefaultSubtitlePainter();
                break;
            default:
                break;
        }
        subtitleView.setRenderer(painter);
    }

    /**
     * Runs on workerThread; items, currentPosition, nextIndex and parsed are used only from its
     * messages. After advanceIndex, nextIndex is the first cue whose end time lies after the
     * position.
     */
    private class SubtitleWorker extends Handler {

        private Handler managerHandler;
        private ArrayList<SubtitleItem> items;
        /**
         * userOffset is set by adjustOffset and adjustDelta by speedUp and slowDown; both are
         * added to every player position and seek target.
         */
        private volatile int userOffset = 0;
        private volatile int adjustDelta = 0;
        private long currentPosition = 0;
        private int nextIndex = 0;
        private boolean parsed = false;

        public SubtitleWorker(Looper looper, Handler managerHandler) {
            super(looper);
            this.managerHandler = managerHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUBTITLE_INIT:
                    reset();
                    Pair<SubtitleParser, String> file = (Pair<SubtitleParser, String>) msg.obj;
                    // A successful parse starts the UPDATE loop. A failed or empty parse goes to
                    // mainHandler as GO_ERROR, which stops this thread.
                    if (parseSubtitle(file.first, file.second)) {
                        parsed = true;
                        Logger.debug("Subtitle", "subtitle success");
                        sendEmptyMessage(SUBTITLE_UPDATE);
                    } else {
                        sendError(managerHandler, SUBTITLE_GO_ERROR, SUBTITLE_TYPE_ERROR, "parse subtitle failed");
                        Logger.debug("Subtitle", "subtitle fail");
                    }
                    break;
                case SUBTITLE_UPDATE:
                    if (parsed) {
                        updateSubtitle();
                    }
                    // Rescheduled even before parsing or while paused, so the loop keeps running
                    // every 40 ms until its messages are removed or the thread quits.
                    sendEmptyMessageDelayed(SubtitleManager.SUBTITLE_UPDATE, UPDATE_DELAY);
                    break;
                case SUBTITLE_SEEK:
                    // Until parsing succeeds, the seek is queued again with the same position
                    // behind the pending messages, so it takes effect after INIT.
                    if (!parsed) {
                        Message m = obtainMessage(SUBTITLE_SEEK);
                        m.arg1 = msg.arg1;
                        sendMessage(m);
                    } else {
                        // Example: a seek to 5000 ms with userOffset -300 and adjustDelta 100
                        // locates the cue for 4800 ms; a result below zero is clamped to 0.
                        int position = msg.arg1 + userOffset + adjustDelta;
                        if (position < 0) {
                            position = 0;
                        }
                        locateIndex(position);
                        sendEmptyMessage(SUBTITLE_UPDATE);
                    }
                    break;
                case SUBTITLE_SPEED_UP:
                    // The new delta replaces the old one; the UPDATE sent here restarts the loop
                    // that speedUp removed.
                    adjustDelta = msg.arg1;
                    Logger.debug("Subtitle", "subtitle speed up, mAdjustDelta: " + adjustDelta);
                    sendEmptyMessage(SubtitleManager.SUBTITLE_UPDATE);
                    break;
                case SUBTITLE_CATCH_UP:
                    // A new delta can move the position backwards, so the position is recomputed
                    // and the index rewound before the next update. A failed position read goes to
                    // mainHandler as a position error.
                    adjustDelta = msg.arg1;
                    // With no cues yet there is nothing to rewind; the delayed UPDATE restarts the
                    // polling loop that slowDown removed.
                    if (!parsed) {
                        sendEmptyMessageDelayed(SUBTITLE_UPDATE, UPDATE_DELAY);
                        return;
                    }
                    try {
                        updatePosition();
                    } catch (Exception e) {
                        Logger.error("Subtitle", "BVideoView getCurrent position err ", e);
                        sendError(managerHandler, SUBTITLE_GET_POS_ERROR, SUBTITLE_POS_ERROR, "BVideoView " +
                                        "getCurrent position err ");
                        return;
                    }
                    rewindIndex();
                    Logger.debug("Subtitle", "subtitle slow down, mAdjustDelta: " + adjustDelta +
                            " mNextItemPosition: " + nextIndex);
                    sendEmptyMessage(SUBTITLE_UPDATE);
                    break;
                case SUBTITLE_OFFSET:
                    // Replaces the earlier offset rather than adding to it, and takes effect at
                    // the next update tick or seek.
                    userOffset = msg.arg1;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        private void reset() {
            if (items != null) {
                items.clear();
            }
            parsed = false;
            adjustDelta = 0;
            currentPosition = 0;
            nextIndex = 0;
            userOffset = 0;
        }

        /**
         * A null parser falls back to one made from the manager's current subtitleType. The cast
         * needs the parser to return an ArrayList, and a null or empty result counts as failure.
         */
        private boolean parseSubtitle(SubtitleParser parser, String subtitleUri) {
            if (parser == null) {
                parser = SubtitleParserFactory.getInstance().createParser(subtitleType);
            }
            items = (ArrayList<SubtitleItem>) parser.parse(subtitleUri);
            if (items == null || items.size() == 0) {
                return false;
            }
            return true;
        }

        /**
         * Does nothing while the video is not playing, so a paused video keeps its last cue on
         * screen.
         */
        void updateSubtitle() {
            if (!videoView.isPlaying()) {
                return;
            }
            try {
                updatePosition();
            } catch (Exception e) {
                Logger.error("Subtitle", "BVideoView getCurrent position err ", e);
                sendError(managerHandler, SUBTITLE_GET_POS_ERROR, SUBTITLE_POS_ERROR, "BVideoView getCurrent position " +
                        "err ");
                return;
            }
            dispatchSubtitle();
        }

        private void updatePosition() {
            // Example: the player at 10000 ms with userOffset 500 and adjustDelta -200 gives 10300
            // ms; a sum below zero is clamped to 0.
            currentPosition = videoView.getCurrentPositionInMsec() + userOffset + adjustDelta;
            if (currentPosition < 0) {
                currentPosition = 0;
            }

        }

        private void dispatchSubtitle() {
            // A position behind the cues passed (the player applies a seek after the SEEK message
            // has been handled) scans again from the first cue.
            if (nextIndex > 0 && currentPosition < items.get(nextIndex - 1).getEndTime()) {
                rewindIndex();
            }
            // Example with cues 1000 to 2000 and 3000 to 4000: at 2500 the index moves to the
            // second cue, which starts later, so the view is cleared. At 3500 that cue is shown.
            // At 5000 no cue ends later, the index stays on the second cue, and the view is
            // cleared.
            advanceIndex();
            SubtitleItem item = items.get(nextIndex);
            // running is checked again so no cue is pushed after a stop or release. A position
            // exactly at a cue's start time matches neither branch, so the view is left as it was.
            if (running && (item.getStartTime() > currentPosition || item.getEndTime() <= currentPosition)) {
                subtitleView.setSubtitle(null);
                if (subtitleListener != null) {
                    subtitleListener.onSubtitleUpdate(null);
                }
            } else {
                if (running && item.getStartTime() < currentPosition && item.getEndTime() > currentPosition) {
                    subtitleView.setSubtitle(item);
                    if (subtitleListener != null) {
                        subtitleListener.onSubtitleUpdate(item);
                    }
                }
            }

        }

        /**
         * Starts at nextIndex and only moves forward; when every remaining cue has already ended,
         * nextIndex stays as it was.
         */
        private void advanceIndex() {
            SubtitleItem item = null;
            for (int index = nextIndex; index < items.size(); index++) {
                item = items.get(index);
                if (currentPosition < item.getEndTime()) {
                    nextIndex = index;
                    break;
                }
            }
        }

        /**
         * Leaves nextIndex at 0, so the following advanceIndex scans from the first cue.
         */
        private void rewindIndex() {
            SubtitleItem item = null;
            for (int index = nextIndex; index >= 0; index--) {
                item = items.get(index);
                if (currentPosition < item.getEndTime()) {
                    nextIndex = index;
                    break;
                }
            }
            nextIndex = 0;
        }

        /**
         * A target later than the current cue's end searches forward from nextIndex, an earlier
         * one searches the cues before it, and an equal one keeps the index. With nextIndex 0 and
         * an earlier target the range is 0 to -1; mid is then 0 because Java division truncates
         * toward zero, so nextIndex stays 0.
         */
        private void locateIndex(int position) {
            SubtitleItem item = items.get(nextIndex);
            if (position > item.getEndTime()) {
                binarySearchIndex(position, nextIndex, items.size() - 1);
            } else {
                if (position < item.getEndTime()) {
                    binarySearchIndex(position, 0, nextIndex - 1);
                }
            }
        }

        /**
         * Looks for a cue whose previous cue ended at or before pos and which itself ends at or
         * after pos. Example with ends 1000, 2000, 3000, 4000, 5000, pos 3500, range 0 to 4: mid 2
         * ends at 3000, so the range becomes 3 to 4. There mid 3 follows an end of 3000 and ends
         * at 4000, so nextIndex becomes 3. A one-cue range, or reaching the first or last cue,
         * ends the search at mid.
         */
        private void binarySearchIndex(int pos, int start, int end) {
            int mid = (start + end) / 2;
            if (start == end || mid == 0 || mid == (items.size() - 1)) {
                nextIndex = mid;
                return;
            }
            SubtitleItem item = items.get(mid);
            SubtitleItem previousItem = items.get(mid - 1);
            if (pos >= previousItem.getEndTime()) {
                if (pos <= item.getEndTime()) {
                    nextIndex = mid;
                } else {
                    binarySearchIndex(pos, mid + 1, end);
                }
            } else {
                binarySearchIndex(pos, 0, mid);
            }
        }

    }

    /**
     * speedUp, slowDown and adjustOffset are all ignored unless running. speedUp and slowDown drop
     * pending UPDATEs because their handlers send a new one.
     */
    void speedUp(int delta) {
        if (!isRunning() || workerHandler == null) {
            return;
        }
        workerHandler.removeMessages(SUBTITLE_UPDATE);
        Message m = workerHandler.obtainMessage();
        m.what = SUBTITLE_SPEED_UP;
        m.arg1 = delta;
        workerHandler.sendMessage(m);
    }

    void slowDown(int delta) {
        if (!isRunning() || workerHandler == null) {
            return;
        }
        workerHandler.removeMessages(SUBTITLE_UPDATE);
        Message m = workerHandler.obtainMessage();
        m.what = SUBTITLE_CATCH_UP;
        m.arg1 = delta;
        workerHandler.sendMessage(m);
    }

    /**
     * OFFSET sends no UPDATE, so the polling loop is left untouched.
     */
    void adjustOffset(int delta) {
        if (!isRunning() || workerHandler == null) {
            return;
        }
        Message m = workerHandler.obtainMessage();
        m.what = SUBTITLE_OFFSET;
        m.arg1 = delta;
        workerHandler.sendMessage(m);
    }
}
