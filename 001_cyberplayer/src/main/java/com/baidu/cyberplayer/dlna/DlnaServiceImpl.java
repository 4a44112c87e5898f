/*
 * Runs a DLNA control point as a process-wide singleton around a DlnaMediaController, and pushes
 * most controller calls onto one Looper-backed worker thread. Public request methods pack their
 * arguments into a Message, using a Bundle, arg1 or obj, plus a callback. The handler's switch
 * makes the controller call and answers the callback with success or with the error last stored by
 * OnError. Three Timers poll the selected renderer's transport state and position and the selected
 * server's liveness, and repeated failures drop that device and start a new search. Local copies
 * of render state, duration and position go to the event listener on each change, and play time is
 * handed to ConfigStore when playback stops or the service is disabled.
 */
package com.baidu.cyberplayer.dlna;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.cyberplayer.utils.ServiceEventListener;
import com.baidu.cyberplayer.utils.DlnaMediaController;
import com.baidu.cyberplayer.utils.DlnaDevice;
import com.baidu.cyberplayer.utils.DlnaDeviceList;
import com.baidu.cyberplayer.utils.DeviceStatusListener;
import com.baidu.cyberplayer.utils.ContainerNode;
import com.baidu.cyberplayer.utils.ItemNode;
import com.baidu.cyberplayer.utils.ResourceNode;
import com.baidu.cyberplayer.utils.ContentNode;
import com.baidu.cyberplayer.utils.SimpleLock;
import com.baidu.cyberplayer.utils.XmlNode;
import com.baidu.cyberplayer.utils.XmlParseException;
import com.baidu.cyberplayer.utils.XmlParser;
import com.baidu.cyberplayer.utils.VideoAuth;
import com.baidu.cyberplayer.utils.StatisticPoster;
import com.baidu.cyberplayer.utils.ConfigStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers this object on its own controller as error listener, service-event
 * listener and device-status listener, so controller callbacks arrive in OnError,
 * handleServiceEvent, onDeviceAdded and onDeviceRemoved. The constructor is private; getInstance
 * is the only way to obtain an object.
 */
public class DlnaServiceImpl implements DLNAErrorListener, IDLNAServiceProvider, ServiceEventListener, DeviceStatusListener {

    // singleton instance for DLNA service
    private static DlnaServiceImpl instance = null;

    // media controller
    private DlnaMediaController mediaController = null;

    // account manager
    private VideoAuth accountManager = null;

    // current test render device
    private DlnaDevice selectedRenderer = null;

    // current connect state of render device
    private boolean rendererConnected = false;

    // current connect state of server device
    private boolean serverConnected = false;

    /**
     * Set by MSG_SELECT_SERVER; the first non-null selection after an enable also starts the
     * heartbeat. handleServerTimeout and resetSession set it back to null.
     */
    private DlnaDevice selectedServer = null;
    /**
     * The search path of the last server selection. A later selection with the same path, ignoring
     * case, reuses fileTree instead of loading it again.
     */
    private String lastServerPath = null;

    // event listener
    private DLNADeviceEventListener eventListener = null;

    // device change listener
    private DLNADeviceChangeListener deviceChangeListener = null;

    // play source id
    private String currentSourceId = null;

    // uri for current playback
    private String mediaUri = null;

    // context for will be used
    private Context context = null;

    // current dlna enable status
    private boolean enabled = false;

    // whether a browse root has been resolved on the selected server
    private boolean rootSelected;

    // object id resolved from the server search path
    private String resolvedObjectId;

    // track title
    private String trackName = null;

    // current media duration, HH:mm:ss
    private String mediaDuration;

    // current play position, HH:mm:ss
    private String mediaPosition;

    // play position before the last seek, HH:mm:ss
    private String previousPosition;

    // current seek direction
    private String seekDirection = "NONE";

    // media render state
    private String renderState;

    // play time maintained for statistic use. counted in milli seconds
    private long playStartTime = 0;
    /**
     * Milliseconds played in stretches that ended in a pause. They are added to the running
     * stretch when seconds are reported, and reportPlayTime clears them only once it has handed a
     * record off.
     */
    private long accumulatedPlayTime = 0;

    /**
     * A container tree cached by loadFileTree. It is set to null when a different server is
     * selected, and it is the only source for MSG_BROWSE_FILE_ITEMS.
     */
    private ContainerNode fileTree;

    // position checker work thread
    private Timer positionTimer = null;
    /**
     * Created on each successful enable, then cancelled and set to null on disable. Each
     * java.util.Timer has its own thread, so the polling tasks run off the handler thread and
     * share fields with it.
     */
    private Timer renderStateTimer = null;
    /**
     * Runs HeartbeatTask on its own thread every HEARTBEAT_PERIOD_MS once a server is selected.
     */
    private Timer heartbeatTimer = null;

    // message worker thread. asynchronous call dlna sdk apis
    private Handler handler = null;
    /**
     * A monitor used only to hand the Handler from MessageThread to the constructor, which waits
     * on it until handler is non-null.
     */
    private Object handlerLock;
    /**
     * Guards renderTimeoutCount, which both renderer polling threads and the service-event path
     * change.
     */
    private SimpleLock stateGuard;

    // local error code and message
    private int lastErrorCode = 0;
    /**
     * Written by OnError. Failure callbacks pass lastErrorCode and this text, so they carry
     * whatever the controller reported most recently.
     */
    private String lastErrorMessage = "";

    // status code attached to play failure reports
    private int lastStatusCode = -1;

    // interval of render polling
    private final int RENDER_POLL_PERIOD_MS = 1000;

    // interval of position polling
    private final int POSITION_POLL_PERIOD_MS = 1000;

    // interval of heartbeat test
    private final int HEARTBEAT_PERIOD_MS = 2000;

    // limit count for render state polling timeout
    private final int RENDER_TIMEOUT_LIMIT = 60;

    // limit count for server state polling timeout
    private final int SERVER_TIMEOUT_LIMIT = 2;

    // message data keys
    private final String KEY_OBJECT_ID = "objectID";
    /**
     * Bundle keys shared by the public request methods and the handler switch. A key written on
     * one side has to match the key read on the other. Browse and file-item browse both use
     * KEY_OBJECT_ID and the same paging keys.
     */
    private final String KEY_FILTER = "filter";
    private final String KEY_START_INDEX = "startIndex";
    private final String KEY_SORT_CRITERIA = "sortCriteria";
    private final String KEY_REQUEST_COUNT = "requestCount";
    private final String KEY_DEVICE_ID = "deviceId";
    private final String KEY_SEARCH_PATH = "searchPath";
    private final String KEY_SUB_SWITCH = "subSwitch";
    private final String KEY_MUTE_SWITCH = "muteSwitch";
    private final String KEY_RENDERER_DEV_ID = "rendererDevId";
    private final String KEY_SET_MEDIA_URI = "setMediaURI";
    private final String KEY_SEEK = "seek";

    // work thread message codes
    private final int MSG_ENABLE = 101;
    /**
     * Each code selects one case of the handler switch. A value the switch does not know falls to
     * default and is dropped without a callback.
     */
    private final int MSG_DISABLE = 102;
    private final int MSG_SET_MEDIA_URI = 103;
    private final int MSG_PLAY = 104;
    private final int MSG_PAUSE = 105;
    private final int MSG_STOP = 106;
    private final int MSG_SELECT_RENDERER = 107;
    private final int MSG_SET_MUTE = 108;
    private final int MSG_SEEK = 110;
    private final int MSG_SET_VOLUME = 111;
    private final int MSG_GET_VOLUME = 112;
    private final int MSG_GET_MUTE = 113;
    private final int MSG_GET_PROTOCOLS = 114;
    private final int MSG_SELECT_SERVER = 115;
    private final int MSG_BROWSE = 116;
    private final int MSG_BROWSE_FILE_ITEMS = 117;
    /**
     * These two codes are sent internally, by the timeout handlers and by getDeviceMap, and not by
     * any public request method. Both make the worker clear and search one device list.
     */
    private final int MSG_RENDER_TIMEOUT = 118;
    private final int MSG_SERVER_TIMEOUT = 119;
    private final int MSG_SET_MEDIA_META_DATA = 120;
    private final int MSG_SET_SUB_SWITCH = 121;

    // count of render state polling timeout, when the count meets the
    // limit, the renderer is dropped.
    private int renderTimeoutCount = 0;

    // count of server state polling timeout, when the count meets the
    // limit, the server is dropped.
    private int serverTimeoutCount = 0;

    // count of device discovery refresh
    private int rendererRefreshCount = 0;

    // count of device discovery refresh
    private int serverRefreshCount = 0;

    // TimerTasks
    private TimerTask positionTask = null;
    /**
     * Created again with fresh Timers on every successful enable, because a Timer that has been
     * cancelled and a TimerTask that has already been scheduled cannot be scheduled again.
     */
    private TimerTask renderStateTask = null;
    private TimerTask heartbeatTask = null;

    // task used to test if the created server device is still available
    class HeartbeatTask extends TimerTask {

        /**
         * Runs every 2000 ms on heartbeatTimer's thread after the first server selection. A
         * getSystemUpdateId call that returns clears the miss counter, and any exception counts
         * one miss.
         */
        @Override
        public void run() {
            // The timer keeps firing after the server is dropped or the session is reset; the task
            // just returns until another server is selected.
            if (null == selectedServer) {
                return;
            }

            try {
                // throws if the server does not answer
                mediaController.getSystemUpdateId(selectedServer);
                // Cleared on every answer, so only back-to-back failures can reach
                // SERVER_TIMEOUT_LIMIT.
                serverTimeoutCount = 0;
            } catch (Exception e) {
                handleServerTimeout();
                e.printStackTrace();
            }
        }

    }

    /**
     * With a limit of 2 and a 2000 ms period, two failed heartbeats in a row, about 4 seconds
     * apart, drop the server. Dropping it sends SERVER_TIMEOUT to the listener, dismisses and
     * removes the device in the controller, forgets it, and queues MSG_SERVER_TIMEOUT. The counter
     * is checked with ==, so the drop happens on the exact count that reaches the limit.
     */
    private void handleServerTimeout() {
        serverTimeoutCount++;
        Log.e("DLNAServiceImpl", "get server heart beat timeout  " + serverTimeoutCount);
        if (serverTimeoutCount == SERVER_TIMEOUT_LIMIT) {
            if (enabled) {
                // Cleared before notifying, so the next server selected starts from zero misses.
                serverTimeoutCount = 0;

                if (null != eventListener) {
                    eventListener.onEventReceived(DLNAEventType.SERVER_TIMEOUT, "");
                }

                mediaController.dismissDevice(selectedServer);
                mediaController.removeDevice(selectedServer);
                // With no selected server, HeartbeatTask returns early and handleServiceEvent
                // skips the content-directory branch until another server is chosen.
                selectedServer = null;

                if (handler != null) {
                    // The reset and new search run on the worker thread instead of this timer
                    // thread, in order with any other queued requests.
                    handler.sendEmptyMessage(MSG_SERVER_TIMEOUT);
                }
            }
        }
    }

    // task used to do position checking calling platform interface every
    // specified interval
    class PositionTask extends TimerTask {

        /**
         * Runs every 1000 ms on positionTimer's thread. It polls only while the renderer is
         * PLAYING, or PAUSED_PLAYBACK with the duration still at "00:00:00", so a track paused
         * before its length was known can still learn it. getTrackDuration and getTrackUri take no
         * device and are read right after getPosition.
         */
        @Override
        public void run() {
            if (null == selectedRenderer) {
                return;
            }

            // For example, PAUSED_PLAYBACK with duration "00:05:00" returns here, while
            // PAUSED_PLAYBACK with "00:00:00" goes on to poll.
            if (!renderState.equalsIgnoreCase("PLAYING")
                    && !(renderState.equalsIgnoreCase("PAUSED_PLAYBACK")
                    && mediaDuration.equals("00:00:00"))) {
                return;
            }

            try {
                // if this method throws exception, will indicate render
                // timeout, handle it
                String ret = mediaController.getPosition(selectedRenderer);
                String duration = mediaController.getTrackDuration();

                updateDuration(duration);

                // A new track URI on the renderer counts as a source change. If this service set a
                // URI and the renderer now plays a different one, SOURCE_CHANGE is sent with the
                // new title. If no URI was set here, the renderer's track is adopted and
                // SYNC_SUCCESS is sent. A URI equal to mediaUri sends no event.
                if (!mediaController.getTrackUri().equals(currentSourceId)) {
                    currentSourceId = mediaController.getTrackUri();
                    trackName = mediaController.getTrackMetaData();
                    if (mediaUri != null && mediaUri.length() != 0) {
                        if (!mediaUri.equals(currentSourceId) && null != eventListener) {
                            eventListener.onEventReceived(DLNAEventType.SOURCE_CHANGE, trackName);
                        }
                    } else {
                        if (null != eventListener) {
                            eventListener.onEventReceived(DLNAEventType.SYNC_SUCCESS, trackName);
                        }
                    }
                }

                // Returns before resetRenderTimeout, so a null position neither moves
                // mediaPosition nor clears earlier misses, though the duration and track may
                // already have been updated above.
                if (null == ret) {
                    return;
                }

                // After MSG_SEEK, mediaPosition holds the target and previousPosition the position
                // before the seek. String comparison orders fixed-width HH:mm:ss correctly.
                // Seeking LEFT from 00:10:00 to 00:02:00, a late reading of 00:10:01 is ignored
                // and 00:02:03 is accepted. Seeking RIGHT to 00:20:00, only readings above
                // 00:20:00 are accepted. A reading equal to the target is not accepted in either
                // direction.
                if (!seekDirection.equals("NONE")) {
                    int isRight = ret.compareTo(mediaPosition);
                    int isLeft = ret.compareTo(previousPosition);
                    if (seekDirection.equals("LEFT") && isLeft < 0 && isRight > 0) {
                        seekDirection = "NONE";
                        updatePosition(ret);
                    } else if (seekDirection.equals("RIGHT") && isRight > 0) {
                        seekDirection = "NONE";
                        updatePosition(ret);
                    }
                } else {
                    updatePosition(ret);
                }

                // A poll that succeeds clears the miss count it shares with RenderStateTask.
                resetRenderTimeout();
            } catch (Exception e) {
                // Any exception from the controller calls above counts as one renderer miss.
                handleRenderTimeout();
                e.printStackTrace();
            }
        }

    };

    // task used to poll the render state every specified interval
    class RenderStateTask extends TimerTask {

        /**
         * Polls the transport state every 1000 ms. A changed state goes through updateRenderState,
         * which also times playback and decides whether PositionTask polls.
         */
        @Override
        public void run() {
            if (null == selectedRenderer) {
                return;
            }

            try {
                // if this method throws exception, will indicate render
                // timeout, handle it
                String ret = mediaController.getTransportState(selectedRenderer);
                updateRenderState(ret);
                resetRenderTimeout();
            } catch (Exception e) {
                handleRenderTimeout();
                e.printStackTrace();
            }
        }

    };

    /**
     * Takes the lock because both timer threads and the service-event path change this counter.
     */
    private void resetRenderTimeout() {
        stateGuard.lock();
        renderTimeoutCount = 0;
        stateGuard.unlock();
    }

    /**
     * Each failed poll adds one, and the renderer is dropped only when the count equals 60 while
     * enabled. Both renderer tasks feed this counter, so when both fail every second the limit
     * comes after about 30 seconds, and after about 60 when only the state poll runs. The lock is
     * held across the listener call and the controller calls.
     */
    private void handleRenderTimeout() {
        stateGuard.lock();
        renderTimeoutCount++;

        Log.e("DLNAServiceImpl", "get render state timeout  " + renderTimeoutCount);

        if (renderTimeoutCount == RENDER_TIMEOUT_LIMIT) {
            if (enabled) {
                renderTimeoutCount = 0;

                if (null != eventListener) {
                    eventListener.onEventReceived(DLNAEventType.RENDER_TIMEOUT, "");
                }

                mediaController.dismissDevice(selectedRenderer);
                mediaController.removeDevice(selectedRenderer);
                // With no selected renderer both polling tasks return early, and the next
                // MSG_SELECT_RENDERER treats its device as the first selection.
                selectedRenderer = null;

                if (handler != null) {
                    handler.sendEmptyMessage(MSG_RENDER_TIMEOUT);
                }
            }
        }

        stateGuard.unlock();
    }

    // private cunstructor for singleton
    private DlnaServiceImpl(Context context) {
        // The controller is created and the listeners are registered before the worker thread
        // starts, so callbacks have a target as soon as the control point runs.
        mediaController = new DlnaMediaController();
        mediaController.setErrorListener(this);
        mediaController.addServiceEventListener(this);
        mediaController.addDeviceStatusListener(this);
        this.context = context;

        handlerLock = new Object();
        stateGuard = new SimpleLock();

        // create work thread
        MessageThread thread = new MessageThread();
        thread.start();

        // Blocks the calling thread until MessageThread has created the handler and notified. The
        // while loop covers both a wakeup before the assignment and a thread that finished before
        // wait was called. If the wait is interrupted, the constructor returns with handler
        // possibly null, and every public request method then does nothing.
        synchronized (handlerLock) {
            try {
                while (handler == null)
                    handlerLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // reset selected devices, media info
    private void resetSession() {
        // Only MSG_ENABLE calls this, so each enable starts with no selected devices, zeroed
        // refresh counters and default media info.
        selectedRenderer = null;
        selectedServer = null;

        rendererRefreshCount = 0;
        serverRefreshCount = 0;

        resetMediaInfo();
    }

    /**
     * "00:00:00" is the marker PositionTask reads as an unknown duration. Setting the state to
     * STOPPED here, without an event, means the next PLAYING seen starts a new timed stretch.
     * Called after a new URI or metadata is accepted.
     */
    private void resetMediaInfo() {
        mediaPosition = "00:00:00";
        mediaDuration = "00:00:00";
        previousPosition = "00:00:00";
        seekDirection = "NONE";
        renderState = "STOPPED";
    }

    // set current duration for play until updated, will
    // notify through callback
    public void updateDuration(String duration) {
        // PositionTask feeds this with the controller's duration. A null value is ignored, and
        // DURATION_UPDATE fires only when the value differs from the stored one.
        if (null == duration) {
            return;
        }

        Log.e("setDuration", "current state " + renderState + "; prev duration is " + mediaDuration
                + "; fetch duration is " + duration);

        if (duration.equals(mediaDuration))
            return;

        mediaDuration = duration;

        if (null != eventListener) {
            eventListener.onEventReceived(DLNAEventType.DURATION_UPDATE, mediaDuration);
        }
    }

    // set current position for play until updated, will
    // notify through callback
    public void updatePosition(String position) {
        // The argument must be non-null; PositionTask filters null before calling. POSITION_UPDATE
        // fires only when the value changes.
        Log.e("setPosition", "current state " + renderState + "; prev position is " + mediaPosition
                + "; fetch position is " + position);

        if (position.equals(mediaPosition))
            return;

        mediaPosition = position;

        if (null != eventListener) {
            eventListener.onEventReceived(DLNAEventType.POSITION_UPDATE, mediaPosition);
        }
    }

    // set render state for play until updated, will
    // notify through callback
    public synchronized void updateRenderState(String state) {
        // Synchronized because RenderStateTask's thread and handleServiceEvent both call it. Case
        // is ignored, so "Playing" after "PLAYING" is not a change. A null state would throw here.
        if (state.equalsIgnoreCase(renderState)) {
            return;
        }

        String prevState = renderState;
        renderState = state;

        if (null != eventListener) {
            eventListener.onEventReceived(DLNAEventType.RENDER_STATE_UPDATE, state);
        }

        // playStartTime marks the start of the current PLAYING stretch, and accumulatedPlayTime
        // holds stretches closed by a pause. Example: play 40 s, then pause, which adds 40000;
        // resume, which restarts the clock; play 20 s, then stop, which reports (20000 + 40000) /
        // 1000 = 60 seconds. TRANSITIONING after PLAYING is reported the same way as STOPPED.
        if (prevState.equalsIgnoreCase("PLAYING")
                && (renderState.equalsIgnoreCase("STOPPED") || renderState
                        .equalsIgnoreCase("TRANSITIONING"))) {
            long currentTime = System.currentTimeMillis();
            long duration = (currentTime - playStartTime + accumulatedPlayTime) / 1000;
            // Integer division drops the remainder, so under one second reports nothing, and
            // accumulatedPlayTime is then left as it was.
            if (duration <= 0)
                return;
            reportPlayTime(duration);
        } else if (prevState.equalsIgnoreCase("PAUSED_PLAYBACK")
                && renderState.equalsIgnoreCase("STOPPED")) {
            // When stopping from a pause, only the accumulated part is reported, because the clock
            // already stopped at the pause.
            long duration = accumulatedPlayTime / 1000;
            if (duration <= 0)
                return;
            reportPlayTime(duration);
        } else if (prevState.equalsIgnoreCase("PLAYING")
                && renderState.equalsIgnoreCase("PAUSED_PLAYBACK")) {
            accumulatedPlayTime += (System.currentTimeMillis() - playStartTime);
        } else if (renderState.equalsIgnoreCase("PLAYING")) {
            playStartTime = System.currentTimeMillis();
        }
    }

    // convert A-V duration in specified format to seconds
    private long parseTimeToSeconds(String duration) {
        // String: A-V duration
        String pattern = "HH:mm:ss";
        // Parses with SimpleDateFormat, then adds up the hour, minute and second fields of the
        // Date, so "01:02:03" gives 3600 + 120 + 3 = 3723. Text that cannot be parsed is logged
        // and gives 0.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        long totalSeconds = 0;

        try {
            Date date = formatter.parse(duration);
            totalSeconds = date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return totalSeconds;
    }

    // work thread to handle message, bind message to handler and launch message
    // looper
    class MessageThread extends Thread {

        /**
         * Looper.prepare must come before the Handler is built so the no-argument Handler binds to
         * this thread's queue. Looper.loop then delivers messages one at a time in the order they
         * were sent, which keeps all queued controller calls in sequence.
         */
        public void run() {
            Looper.prepare();

            synchronized (handlerLock) {
                // Assigned inside handlerLock so the assignment and the notify happen under the
                // monitor the constructor waits on.
                handler = new Handler() {

                    // Each case reads its arguments from msg.getData() or msg.arg1 and its
                    // callback from msg.obj; MSG_SET_MEDIA_META_DATA wraps both in a
                    // MetaDataRequest. Success answers with code 0 and an empty message. Failure
                    // answers with the stored controller error or a fixed local code from
                    // errorMessage.
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        // A second enable reports success without restarting anything. A
                        // successful start builds new Timers and tasks but schedules none of them:
                        // renderer polling starts at the first renderer selection and the
                        // heartbeat at the first server selection.
                        case MSG_ENABLE: {
                            IDLNAServiceProvider.IEnableDLNACallBack callBack = (IDLNAServiceProvider.IEnableDLNACallBack) msg.obj;
                            if (enabled) {
                                if (callBack != null)
                                    callBack.onEnableDLNA(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                break;
                            }

                            // The session is cleared before startControlPoint, so it is cleared
                            // even when the control point fails to start.
                            resetSession();
                            if (mediaController.startControlPoint()) {
                                renderStateTimer = new Timer();
                                positionTimer = new Timer();
                                heartbeatTimer = new Timer();

                                renderStateTask = new RenderStateTask();
                                positionTask = new PositionTask();
                                heartbeatTask = new HeartbeatTask();

                                enabled = true;

                                if (callBack != null) {
                                    callBack.onEnableDLNA(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            } else {
                                enabled = false;
                                if (callBack != null) {
                                    callBack.onEnableDLNA(false, -1, DlnaServiceImpl.this.errorMessage(-1));
                                }
                            }

                            break;
                        }
                        case MSG_DISABLE: {
                            IDLNAServiceProvider.IDisableDLNACallBack callBack = (IDLNAServiceProvider.IDisableDLNACallBack) msg.obj;

                            // Disabling while already disabled reports success and does nothing
                            // else.
                            if (!enabled) {
                                if (callBack != null)
                                    callBack.onDisableDLNA(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                break;
                            }

                            // report play time if still playing
                            if (renderState.equalsIgnoreCase("PLAYING")
                                    && mediaUri != null) {
                                long currentTime = System.currentTimeMillis();
                                long duration = (currentTime - playStartTime + accumulatedPlayTime) / 1000;
                                if (duration > 0)
                                    reportPlayTime(duration);
                            }

                            // Cancelling ends each timer thread and its tasks; the next enable
                            // builds new ones.
                            if (null != renderStateTimer) {
                                renderStateTimer.cancel();
                                renderStateTimer = null;
                            }

                            if (null != positionTimer) {
                                positionTimer.cancel();
                                positionTimer = null;
                            }

                            if (null != heartbeatTimer) {
                                heartbeatTimer.cancel();
                                heartbeatTimer = null;
                            }

                            // enabled becomes false whatever stopControlPoint returns; only the
                            // callback shows whether the stop succeeded.
                            boolean ret = mediaController.stopControlPoint();
                            enabled = false;
                            if (callBack != null) {
                                if (ret) {
                                    callBack.onDisableDLNA(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                } else {
                                    callBack.onDisableDLNA(false, -1, DlnaServiceImpl.this.errorMessage(-1));
                                }
                            }

                            break;
                        }
                        // On success the media info is reset and mediaUri becomes the URI that
                        // PositionTask and reportPlayTime compare with the renderer's track. On
                        // failure a report is built with lastStatusCode, and the callback gets the
                        // last controller error.
                        case MSG_SET_MEDIA_URI: {
                            String uri = msg.getData().getString(KEY_SET_MEDIA_URI);
                            IDLNAServiceProvider.ISetMediaURICallBack callBack = (IDLNAServiceProvider.ISetMediaURICallBack) msg.obj;
                            if (mediaController.setAVTransportUri(selectedRenderer, uri)) {
                                resetMediaInfo();
                                mediaUri = uri;
                                if (callBack != null) {
                                    callBack.onSetMediaURI(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            } else {
                                // report the failure
                                if (null != selectedRenderer) {
                                    reportMediaUri(uri);
                                }

                                if (callBack != null) {
                                    callBack.onSetMediaURI(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        case MSG_PLAY: {
                            IDLNAServiceProvider.IPlayCallBack callBack = (IDLNAServiceProvider.IPlayCallBack) msg.obj;
                            // Play, pause and stop only forward the command. renderState changes
                            // later, through RenderStateTask or a transport event, not in these
                            // cases.
                            if (mediaController.play(selectedRenderer)) {
                                if (callBack != null) {
                                    callBack.onPlay(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.onPlay(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        case MSG_PAUSE: {
                            IDLNAServiceProvider.IPauseCallBack callBack = (IDLNAServiceProvider.IPauseCallBack) msg.obj;
                            if (mediaController.pause(selectedRenderer)) {
                                if (callBack != null) {
                                    callBack.onPause(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.onPause(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        case MSG_STOP: {
                            IDLNAServiceProvider.IStopCallBack callBack = (IDLNAServiceProvider.IStopCallBack) msg.obj;
                            if (mediaController.stop(selectedRenderer)) {
                                if (callBack != null) {
                                    callBack.onStop(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.onStop(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        // An unknown id answers -2. A known id clears the renderer miss counter
                        // even when it is the device already selected.
                        case MSG_SELECT_RENDERER: {
                            String devId = msg.getData().getString(KEY_RENDERER_DEV_ID);
                            IDLNAServiceProvider.ISelectRendererDeviceCallBack callBack = (IDLNAServiceProvider.ISelectRendererDeviceCallBack) msg.obj;
                            DlnaDevice render = mediaController.getMediaRenderer(devId);

                            if (null == render) {
                                if (callBack != null) {
                                    callBack.onSelectRenderDevice(false, -2,
                                            DlnaServiceImpl.this.errorMessage(-2));
                                }
                            } else {
                                // start polling when the first renderer is
                                // selected
                                renderTimeoutCount = 0;
                                // Polling is scheduled only when no renderer is held. Scheduling a
                                // task that is already scheduled, or using a cancelled timer,
                                // throws IllegalStateException, which is swallowed, so a selection
                                // after a timeout drop leaves the earlier schedule running.
                                if (null == selectedRenderer) {
                                    try {
                                        renderStateTimer.schedule(renderStateTask, 0,
                                                RENDER_POLL_PERIOD_MS);
                                        positionTimer.schedule(positionTask, 0,
                                                POSITION_POLL_PERIOD_MS);
                                    } catch (IllegalStateException e) {
                                    }
                                }

                                // Selecting the device that is already selected skips the dismiss,
                                // the service check and the protocol query, and just reports
                                // success.
                                if (null == selectedRenderer
                                        || !selectedRenderer.matchesId(devId)) {
                                    if (null != selectedRenderer) {
                                        // dismiss the previously selected
                                        // device
                                        mediaController.dismissDevice(selectedRenderer);
                                    }

                                    selectedRenderer = render;
                                    rendererConnected = mediaController.checkService(selectedRenderer);

                                    // The protocol query result is discarded, and its failure does
                                    // not stop the selection.
                                    try {
                                        // query supported protocols, failures
                                        // are ignored
                                        mediaController.getProtocolInfo(selectedRenderer);
                                    } catch (Exception e) {

                                    }
                                }

                                if (callBack != null) {
                                    callBack.onSelectRenderDevice(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            }

                            break;
                        }
                        // Mute, volume and subtitle setters share one shape: forward the value to
                        // the selected renderer and answer from the boolean result.
                        case MSG_SET_MUTE: {
                            boolean mute = msg.getData().getBoolean(KEY_MUTE_SWITCH);
                            IDLNAServiceProvider.ISetMuteCallBack callBack = (IDLNAServiceProvider.ISetMuteCallBack) msg.obj;
                            boolean ret = mediaController.setMute(selectedRenderer, mute);
                            if (callBack != null) {
                                if (ret) {
                                    callBack.onSetMute(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                } else {
                                    callBack.onSetMute(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }

                        // The local position moves to the target and the direction is recorded
                        // before the seek is sent, so PositionTask can filter readings taken
                        // before the renderer jumps. On failure the direction is cleared, but
                        // mediaPosition keeps the target.
                        case MSG_SEEK: {
                            String position = msg.getData().getString(KEY_SEEK);
                            IDLNAServiceProvider.ISeekCallBack callBack = (IDLNAServiceProvider.ISeekCallBack) msg.obj;
                            int isRight = position.compareTo(mediaPosition);
                            previousPosition = mediaPosition;
                            mediaPosition = position;
                            if (isRight > 0) {
                                seekDirection = "RIGHT";
                            } else if (isRight < 0) {
                                seekDirection = "LEFT";
                            } else {
                                seekDirection = "NONE";
                            }

                            if (mediaController.seek(selectedRenderer, position)) {
                                if (callBack != null) {
                                    callBack.onSeek(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            } else {
                                seekDirection = "NONE";
                                if (callBack != null) {
                                    callBack.onSeek(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        case MSG_SET_VOLUME: {
                            int volume = msg.arg1;
                            IDLNAServiceProvider.ISetVolumeCallBack callBack = (IDLNAServiceProvider.ISetVolumeCallBack) msg.obj;
                            boolean ret = mediaController.setVolume(selectedRenderer, volume);
                            if (callBack != null) {
                                if (ret) {
                                    callBack.onSetVolume(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                } else {
                                    callBack.onSetVolume(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        // Failures are sorted three ways: NullPointerException gives -3 for not
                        // ready, DLNAException gives the last controller error, and anything else
                        // gives -1. The volume passed on failure is -1.
                        case MSG_GET_VOLUME: {
                            IDLNAServiceProvider.IGetVolumeCallBack callBack = (IDLNAServiceProvider.IGetVolumeCallBack) msg.obj;
                            int volume;
                            try {
                                volume = mediaController.getVolume(selectedRenderer);
                            } catch (NullPointerException e) {
                                if (callBack != null) {
                                    callBack.onGetVolume(false, -1, -3, DlnaServiceImpl.this.errorMessage(-3));
                                }
                                break;
                            } catch (DLNAException e) {
                                if (callBack != null) {
                                    callBack.onGetVolume(false, -1, lastErrorCode, lastErrorMessage);
                                }
                                break;
                            } catch (Exception e) {
                                if (callBack != null) {
                                    callBack.onGetVolume(false, -1, -1, DlnaServiceImpl.this.errorMessage(-1));
                                }
                                break;
                            }
                            if (callBack != null) {
                                callBack.onGetVolume(true, volume, 0, DlnaServiceImpl.this.errorMessage(0));
                            }
                            break;
                        }
                        // Same error mapping as MSG_GET_VOLUME; the mute value passed on failure
                        // is false.
                        case MSG_GET_MUTE: {
                            IDLNAServiceProvider.IGetMuteCallBack callBack = (IDLNAServiceProvider.IGetMuteCallBack) msg.obj;
                            boolean mute;
                            try {
                                mute = mediaController.getMute(selectedRenderer);
                            } catch (NullPointerException e) {
                                if (callBack != null) {
                                    callBack.onGetMute(false, false, -3,
                                            DlnaServiceImpl.this.errorMessage(-3));
                                }
                                break;
                            } catch (DLNAException e) {
                                if (callBack != null) {
                                    callBack.onGetMute(false, false, lastErrorCode, lastErrorMessage);
                                }
                                break;
                            } catch (Exception e) {
                                if (callBack != null) {
                                    callBack.onGetMute(false, false, -1, DlnaServiceImpl.this.errorMessage(-1));
                                }
                                break;
                            }
                            if (callBack != null) {
                                callBack.onGetMute(true, mute, 0, DlnaServiceImpl.this.errorMessage(0));
                            }
                            break;
                        }
                        // Same error mapping; protocols are returned as one string, and "" on
                        // failure.
                        case MSG_GET_PROTOCOLS: {
                            IDLNAServiceProvider.IGetSupportedProtocolsCallBack callBack = (IDLNAServiceProvider.IGetSupportedProtocolsCallBack) msg.obj;
                            String protocols;
                            try {
                                protocols = mediaController.getProtocolInfo(selectedRenderer);
                            } catch (NullPointerException e) {
                                if (callBack != null) {
                                    callBack.onGetSupportedProtocols(false, "", -3,
                                            DlnaServiceImpl.this.errorMessage(-3));
                                }
                                break;
                            } catch (DLNAException e) {
                                if (callBack != null) {
                                    callBack.onGetSupportedProtocols(false, "",
                                            lastErrorCode, lastErrorMessage);
                                }
                                break;
                            } catch (Exception e) {
                                if (callBack != null) {
                                    callBack.onGetSupportedProtocols(false, "", -1,
                                            DlnaServiceImpl.this.errorMessage(-1));
                                }
                                break;
                            }
                            if (callBack != null) {
                                callBack.onGetSupportedProtocols(true, protocols, 0, DlnaServiceImpl.this.errorMessage(0));
                            }
                            break;
                        }
                        // An unknown server id answers -5. The search path then decides the browse
                        // root: "/" uses object id "0", another non-empty path is resolved one
                        // item at a time, and null or "" selects the server without a root.
                        case MSG_SELECT_SERVER: {
                            Bundle bundle = msg.getData();
                            String searchPath = bundle.getString(KEY_SEARCH_PATH);
                            String devId = bundle.getString(KEY_DEVICE_ID);

                            IDLNAServiceProvider.ISelectServerDeviceCallBack callBack = (IDLNAServiceProvider.ISelectServerDeviceCallBack) msg.obj;
                            DlnaDevice server = mediaController.getMediaServer(devId);

                            if (null == server) {
                                if (callBack != null) {
                                    callBack.onSelectServerDevice(false, -5, DlnaServiceImpl.this.errorMessage(-5));
                                }
                            } else {
                                // start the heartbeat when the first server is
                                // selected
                                serverTimeoutCount = 0;
                                // The heartbeat is scheduled only when no server is held; a
                                // rescheduling failure is swallowed as for renderers.
                                if (null == selectedServer) {
                                    try {
                                        heartbeatTimer.schedule(heartbeatTask, 0,
                                                HEARTBEAT_PERIOD_MS);
                                    } catch (IllegalStateException e) {
                                    }

                                }

                                // Switching to a different server dismisses the old one and drops
                                // the cached tree, so the cache check below cannot serve the old
                                // server's content.
                                if (null == selectedServer || !selectedServer.matchesId(devId)) {
                                    if (null != selectedServer) {
                                        // dismiss the previously selected
                                        // device
                                        mediaController.dismissDevice(selectedServer);
                                    }

                                    selectedServer = server;
                                    serverConnected = mediaController.checkService(selectedServer);
                                    fileTree = null;
                                }

                                // The cached tree is reused only when one was loaded from the same
                                // server and the new path equals the last one, ignoring case.
                                if (fileTree != null && lastServerPath != null
                                        && searchPath != null
                                        && lastServerPath.equalsIgnoreCase(searchPath)) {
                                    if (callBack != null) {
                                        callBack.onSelectServerDevice(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                    }

                                    break;
                                }

                                // Stored before loading, so a repeat with this path is served from
                                // cache only if fileTree was actually filled.
                                lastServerPath = searchPath;

                                if (null != searchPath && 0 != searchPath.length()) {
                                    // "/" browses from object id "0", other paths from the id they
                                    // resolve to; the root reads its own properties, so file-item
                                    // browsing finds it by that id.
                                    if (searchPath.equals("/")) {
                                        rootSelected = true;
                                        loadFileTree(selectedServer, "0", true);

                                        if (callBack != null) {
                                            callBack.onSelectServerDevice(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                        }
                                    } else {
                                        // The resolved id is kept because handleServiceEvent
                                        // reloads the tree from it when the server's content
                                        // directory changes.
                                        resolvedObjectId = resolveObjectId(searchPath);
                                        if (null != resolvedObjectId && resolvedObjectId.length() > 0) {
                                            rootSelected = true;
                                            loadFileTree(selectedServer, resolvedObjectId, true);
                                            if (callBack != null) {
                                                // On success the third argument carries the resolved
                                                // object id instead of a message text. An unresolved
                                                // path still reports success, but with "-1" there,
                                                // so callers must read that argument to tell the two
                                                // apart.
                                                callBack.onSelectServerDevice(true, 0, resolvedObjectId);
                                            }
                                        } else {
                                            // With no root, browserFileItems answers -6 before
                                            // queuing anything.
                                            rootSelected = false;
                                            if (callBack != null) {
                                                callBack.onSelectServerDevice(true, 0, "-1");
                                            }
                                        }
                                    }
                                } else {
                                    // no search path given
                                    rootSelected = false;
                                    if (callBack != null) {
                                        callBack.onSelectServerDevice(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                    }
                                }
                            }
                            break;
                        }
                        // Browses one page live from the server rather than from the cache.
                        // Containers become ContainerItems with their child count, and searchable
                        // is true when the value is above 0. Items become FileItems. Nodes that
                        // are neither are skipped. A page with no children is reported as failure
                        // -1.
                        case MSG_BROWSE: {
                            Bundle bundle = msg.getData();
                            String objectId = bundle.getString(KEY_OBJECT_ID);

                            String filter = bundle.getString(KEY_FILTER);
                            int startIndex = bundle.getInt(KEY_START_INDEX);
                            int requestCount = bundle.getInt(KEY_REQUEST_COUNT);
                            String sort = bundle.getString(KEY_SORT_CRITERIA);
                            IDLNAServiceProvider.IBrowseCallBack callBack = (IDLNAServiceProvider.IBrowseCallBack) msg.obj;

                            ContainerNode root = mediaController
                                    .loadContainer(selectedServer, objectId, filter, startIndex,
                                            requestCount, sort, false, false);
                            int countChild = root.getNodeCount();

                            if (countChild <= 0) {
                                if (callBack != null) {
                                    callBack.onBrowse(false, null, -1, DlnaServiceImpl.this.errorMessage(-1));
                                }
                            } else {
                                ArrayList<ContentItem> items = new ArrayList<ContentItem>(
                                        countChild);
                                for (int i = 0; i < countChild; ++i) {
                                    ContentNode obj = root.getNode(i);
                                    ContentItem containerItem = null;
                                    if (obj.isContainer()) {
                                        ContainerNode c = (ContainerNode) obj;
                                        containerItem = new ContainerItem();
                                        ((ContainerItem) containerItem).setChildCount(c
                                                .getChildCount());
                                        containerItem.setContentType(ContentItem.ContentType.CONTAINER_ITEM);
                                        ((ContainerItem) containerItem).setSearchable(c
                                                .getSearchable() > 0);
                                    } else if (obj.isItem()) {
                                        ItemNode f = (ItemNode) obj;
                                        FileItem fileItem = new FileItem();
                                        containerItem = fileItem;
                                        containerItem.setContentType(ContentItem.ContentType.FILE_ITEM);
                                        fileItem.setDate(f.getDate());
                                        fileItem.setProtocolInfo(f.getProtocolInfo());
                                        fileItem.setResURL(f.getResUrl());
                                        fileItem.setSize(f.getSize());
                                        fileItem.setMimeType(f.getMimeType());

                                        // When resources exist, the first resource's protocol,
                                        // MIME type and URL replace the item-level values set just
                                        // above.
                                        if (0 < f.getResourceList().size()) {
                                            ResourceNode res = f.getResource(0);
                                            fileItem.setProtocolInfo(res.getProtocolInfo());
                                            fileItem.setMimeType(res.getMimeType());
                                            fileItem.setResURL(res.getUrl());
                                        }

                                        // A valid attached resource is nested in the FileItem as a
                                        // ResourceItem, with its MIME type stored as the format.
                                        ResourceNode res = f.getAttachedResource();
                                        if (null != res && res.isValid()) {
                                            ResourceItem resItem = new ResourceItem();
                                            resItem.setContentType(ContentItem.ContentType.RESOURCE_ITEM);
                                            resItem.setProtocolInfo(res.getProtocol());
                                            resItem.setResURL(res.getUrl());
                                            resItem.setFormat(res.getMimeType());

                                            fileItem.setResItem(resItem);
                                        }
                                    }

                                    if (null != containerItem) {
                                        containerItem.setObjectId(obj.getId());
                                        containerItem.setParentId(obj.getParentId());
                                        containerItem.setTitle(obj.getTitle());
                                        items.add(containerItem);
                                    }
                                }

                                if (callBack != null) {
                                    callBack.onBrowse(true, items, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            }

                            break;
                        }
                        // Served only from the cached tree, and only the object id is read here.
                        // The result is every file under that container, depth-first. No tree or
                        // no server gives -3, and an id not found in the tree gives -1.
                        case MSG_BROWSE_FILE_ITEMS: {
                            Bundle bundle = msg.getData();
                            IDLNAServiceProvider.IBrowseFileItemsCallBack callBack = (IDLNAServiceProvider.IBrowseFileItemsCallBack) msg.obj;

                            String objectId = bundle.getString(KEY_OBJECT_ID);
                            if (null == fileTree || null == selectedServer) {
                                if (callBack != null) {
                                    callBack.onBrowseFileItems(false, null, -3, DlnaServiceImpl.this.errorMessage(-3));
                                }
                            } else {
                                ContainerNode root = findContainer(fileTree, objectId);
                                if (null == root) {
                                    if (callBack != null) {
                                        callBack.onBrowseFileItems(false, null, -1, DlnaServiceImpl.this.errorMessage(-1));
                                    }
                                } else {
                                    ArrayList<FileItem> fileList = new ArrayList<FileItem>();
                                    collectFileItems(root, fileList);
                                    if (callBack != null) {
                                        callBack.onBrowseFileItems(true, fileList, 0, DlnaServiceImpl.this.errorMessage(0));
                                    }
                                }
                            }

                            break;
                        }
                        // Clears the controller's renderer list and searches again. Reached after
                        // a renderer timeout drop or a refresh from getDeviceMap.
                        case MSG_RENDER_TIMEOUT:
                            mediaController.resetRenderers();
                            mediaController.searchRenderers();
                            break;
                        case MSG_SERVER_TIMEOUT:
                            mediaController.resetServers();
                            mediaController.searchServers();
                            break;
                        // Like MSG_SET_MEDIA_URI, but mediaUri comes from the metadata's video URL
                        // and the title is stored as trackName, which getTrackName returns until
                        // PositionTask sees a different track.
                        case MSG_SET_MEDIA_META_DATA: {
                            MetaDataRequest req = (MetaDataRequest) msg.obj;
                            AVMetaData data = (AVMetaData) req.metaData;
                            IDLNAServiceProvider.ISetMediaMetaDataCallBack callBack = (IDLNAServiceProvider.ISetMediaMetaDataCallBack) req.callback;

                            if (mediaController.setMediaData(selectedRenderer, data)) {
                                resetMediaInfo();
                                mediaUri = data.getVideoURL();
                                trackName = data.getTitle();

                                if (callBack != null) {
                                    callBack.onSetMediaMetaData(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                }
                            } else {
                                // report the failure
                                if (null != selectedRenderer) {
                                    reportMediaUri(data.getVideoURL());
                                }

                                if (callBack != null) {
                                    callBack.onSetMediaMetaData(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        case MSG_SET_SUB_SWITCH: {
                            boolean bSubSwitch = msg.getData().getBoolean(KEY_SUB_SWITCH);
                            IDLNAServiceProvider.ISetSubSwitchCallBack callBack = (IDLNAServiceProvider.ISetSubSwitchCallBack) msg.obj;
                            boolean ret = mediaController.setSubtitleSwitch(selectedRenderer, bSubSwitch);
                            if (callBack != null) {
                                if (ret) {
                                    callBack.onSetSubSwitch(true, 0, DlnaServiceImpl.this.errorMessage(0));
                                } else {
                                    callBack.onSetSubSwitch(false, lastErrorCode, lastErrorMessage);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }
                };

                // Notified after the assignment, inside the monitor, so the waiting constructor
                // sees a non-null handler.
                handlerLock.notify();
            }

            // Blocks for the life of the thread, sending queued messages to handleMessage.
            Looper.loop();
        }
    }

    // report play time information for statistic use
    void reportPlayTime(long duration) {
        // Reports only when this service set a URI and the renderer is playing that same URI.
        // Otherwise it returns early and accumulatedPlayTime is kept.
        if (null == mediaUri || 0 == mediaUri.length() || !mediaUri.equals(currentSourceId))
            return;

        if (null == selectedRenderer) {
            return;
        }

        String deviceName = selectedRenderer.getFriendlyName();
        // The track length in seconds from the stored HH:mm:ss, for example "00:05:00" gives 300.
        // It goes into the record beside the seconds actually played.
        long durationLong = parseTimeToSeconds(mediaDuration);

        JSONObject data = new JSONObject();

        try {
            data.put("04", mediaUri);
            data.put("07", durationLong);
            data.put("09", deviceName);
            data.put("08", duration);
            data.put("01", "020101");
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }

        ConfigStore.apply(context, data);

        // Cleared only after the record is handed off, so every early return keeps the paused time
        // for a later report.
        accumulatedPlayTime = 0;
    }

    // report log for play failure
    void reportMediaUri(String url) {
        // The failure record holds the URL, the renderer's friendly name and lastStatusCode, which
        // stays -1 until OnError first runs. A JSONException is logged and whatever was put so far
        // is still passed to ConfigStore.
        if (null == selectedRenderer) {
            return;
        }

        String deviceName = selectedRenderer.getFriendlyName();
        JSONObject data = new JSONObject();

        try {
            data.put("04", url);
            data.put("09", deviceName);
            data.put("10", lastStatusCode);
            data.put("01", "020201");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ConfigStore.apply(context, data);
    }

    // api implementation for interface IDLNAServiceProvider

    public static DlnaServiceImpl getInstance(Context context) {
        // Created on the first call with that call's context; later context arguments are ignored.
        if (instance == null) {
            instance = new DlnaServiceImpl(context);
        }

        return instance;
    }

    /**
     * Stores the keys and starts an asynchronous authorization check. enableDLNA refuses with -4
     * until accountManager exists and isAuthorized returns true, so this must run first.
     */
    public void initialize(String ak, String sk) {
        VideoAuth.setKeys(ak, sk);
        accountManager = VideoAuth.getInstance(context);
        accountManager.checkAsync();

        StatisticPoster.setAppKey(ak);
        StatisticPoster.getInstance(context).checkAndSend();
    }

    /**
     * The authorization check runs on the caller's thread, so a refusal reaches the callback
     * before this method returns. Otherwise the result arrives later from the worker thread.
     */
    public void enableDLNA(IDLNAServiceProvider.IEnableDLNACallBack callBack) {
        // Check auth status
        if (null == accountManager || !accountManager.isAuthorized("05")) {
            if (callBack != null)
                callBack.onEnableDLNA(false, -4, errorMessage(-4));
            return;
        }

        // Every public request method posts and returns at once. With a null handler the request
        // is dropped and the callback never runs.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = callBack;
            msg.what = MSG_ENABLE;
            handler.sendMessage(msg);
        }
    }

    /**
     * Unlike enableDLNA, disabling does not check authorization.
     */
    public void disableDLNA(IDLNAServiceProvider.IDisableDLNACallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = callBack;
            msg.what = MSG_DISABLE;
            handler.sendMessage(msg);
        }
    }

    public void selectRenderDevice(String devId,
            IDLNAServiceProvider.ISelectRendererDeviceCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SELECT_RENDERER;
            Bundle data = new Bundle();
            data.putString(KEY_RENDERER_DEV_ID, devId);
            msg.setData(data);
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    /**
     * The URI reaches the renderer only through the worker; mediaUri changes only if the renderer
     * accepts it.
     */
    public void setMediaURI(String uri, IDLNAServiceProvider.ISetMediaURICallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SET_MEDIA_URI;
            Bundle data = new Bundle();
            data.putString(KEY_SET_MEDIA_URI, uri);
            msg.setData(data);
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    public void play(IDLNAServiceProvider.IPlayCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_PLAY;
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    public void pause(IDLNAServiceProvider.IPauseCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_PAUSE;
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    public void stop(IDLNAServiceProvider.IStopCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_STOP;
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    /**
     * The handler compares positions as strings, so position should use the same fixed-width
     * HH:mm:ss as the polled values for the seek filter to order them correctly.
     */
    public void seek(String position, IDLNAServiceProvider.ISeekCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SEEK;
            Bundle data = new Bundle();
            data.putString(KEY_SEEK, position);
            msg.setData(data);
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void getVolume(IDLNAServiceProvider.IGetVolumeCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_GET_VOLUME;
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void setVolume(int percentage,
            IDLNAServiceProvider.ISetVolumeCallBack callBack) {
        // The percentage travels in arg1 and is not range-checked before it reaches the
        // controller.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SET_VOLUME;
            msg.obj = callBack;
            msg.arg1 = percentage;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void getMuteStat(IDLNAServiceProvider.IGetMuteCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_GET_MUTE;
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void setMuteStat(boolean on,
            IDLNAServiceProvider.ISetMuteCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putBoolean(KEY_MUTE_SWITCH, on);
            msg.setData(data);
            msg.obj = callBack;
            msg.what = MSG_SET_MUTE;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void getSupportedProtocols(IDLNAServiceProvider.IGetSupportedProtocolsCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_GET_PROTOCOLS;
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns the cached value kept up to date by PositionTask; the renderer is not queried and no
     * lock is taken.
     */
    public String getMediaDuration() {
        return mediaDuration;
    }

    public String getMediaPosition() {
        return mediaPosition;
    }

    /**
     * The cached state from polling and transport events; it is "STOPPED" after enable or after a
     * new URI.
     */
    public String getRenderState() {
        return renderState;
    }

    /**
     * Only one listener is held: each call replaces the last one, and the result is always true.
     */
    public boolean addEventListener(DLNADeviceEventListener listener) {
        eventListener = listener;
        return true;
    }

    public boolean addDeviceChangeListener(DLNADeviceChangeListener listener) {
        deviceChangeListener = listener;
        return true;
    }

    /**
     * Called back by the controller. The code is kept both as the error code for callbacks and as
     * the status code for failure reports.
     */
    public void OnError(int code, String message) {
        lastErrorCode = code;
        lastErrorMessage = message;
        lastStatusCode = code;
    }

    // error message lookup
    private String errorMessage(int code) {
        // Texts for the local codes 0 and -1 to -6; 0 maps to "", and any other code maps to
        // "Unknown Error".
        String msg = null;

        switch (code) {
        case 0:
            msg = "";
            break;
        case -1:
            msg = "Unknown Error";
            break;
        case -2:
            msg = "invalid render name";
            break;
        case -3:
            msg = "Underlying resource hasn't been ready";
            break;
        case -4:
            msg = "Permission denied";
            break;
        case -5:
            msg = "invalid server name";
            break;
        case -6:
            msg = "no candidate path for browse";
            break;
        default:
            msg = "Unknown Error";
            break;
        }

        return msg;
    }

    /**
     * Queues the selection. The callback's third argument can be a resolved object id or "-1"
     * rather than an error message.
     */
    public void selectServerDevice(String devId, String searchPath,
            IDLNAServiceProvider.ISelectServerDeviceCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SELECT_SERVER;
            Bundle data = new Bundle();
            data.putString(KEY_DEVICE_ID, devId);
            data.putString(KEY_SEARCH_PATH, searchPath);
            msg.setData(data);
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    // find server root and store tree model;
    private void loadFileTree(DlnaDevice server, String objectId,
            boolean refresh) {
        // A null server leaves fileTree as it was. Otherwise the tree from the controller replaces
        // it, with refresh passed through.
        if (null == server) {
            return;
        }

        fileTree = mediaController.getContainerTree(server, objectId, refresh);
    }

    // resolve server objectId from device's root objectId and path items;
    // router servers are searched by the last path item only
    private String resolveObjectId(String searchPath) {
        // Example: "/Video/Kids" splits into "", "Video" and "Kids". The loop starts at index 1
        // and looks up "Video" under "0", then "Kids" under that id. For the router model names
        // matched here, only the last item is searched for recursively from "0". A trailing "/"
        // adds no empty item, because split drops trailing empty strings.
        String[] pathItems = searchPath.split("/");
        String objectId = "0";

        String serverType = selectedServer.getModelName();
        if (serverType.equalsIgnoreCase("Baidu MiniRouter")
                || serverType.startsWith("Baidu Router")) {
            objectId = mediaController.findObjectIdRecursive(selectedServer, objectId,
                    pathItems[pathItems.length - 1], 0);
        } else {
            for (int i = 1; i < pathItems.length; ++i) {
                objectId = mediaController.findObjectId(selectedServer,
                        objectId, pathItems[i]);
            }
        }

        return objectId;
    }

    // generic brose
    public void browser(String objectId, String filter,
            int startingIndex, int requestedCount, String sortCriteria,
            IDLNAServiceProvider.IBrowseCallBack callBack) {
        // The filter, paging and sort arguments all go to loadContainer unchanged.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_BROWSE;
            Bundle data = new Bundle();
            data.putString(KEY_OBJECT_ID, objectId);
            data.putString(KEY_FILTER, filter);
            data.putInt(KEY_START_INDEX, startingIndex);
            data.putInt(KEY_REQUEST_COUNT, requestedCount);
            data.putString(KEY_SORT_CRITERIA, sortCriteria);
            msg.setData(data);
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    // generic brose of files on server
    public void browserFileItems(String objectId, String filter,
            int startingIndex, int requestedCount, String sortCriteria,
            IDLNAServiceProvider.IBrowseFileItemsCallBack callBack) {
        // When no root is selected, the callback gets -6 here, and only that answer.
        if (!rootSelected && null != callBack) {
            callBack.onBrowseFileItems(false, null, -6, errorMessage(-6));
            return;
        }

        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_BROWSE_FILE_ITEMS;
            Bundle data = new Bundle();
            data.putString(KEY_OBJECT_ID, objectId);
            data.putString(KEY_FILTER, filter);
            data.putInt(KEY_START_INDEX, startingIndex);
            data.putInt(KEY_REQUEST_COUNT, requestedCount);
            data.putString(KEY_SORT_CRITERIA, sortCriteria);
            msg.setData(data);
            msg.obj = callBack;
            handler.sendMessage(msg);
        }
    }

    // recursion routine for finding container node corresponds to objectId in
    // local tree model
    private ContainerNode findContainer(final ContainerNode root,
            String objectId) {
        // Depth-first in child order; returns the first container whose id equals objectId, or
        // null. The root itself is checked first.
        if (root.getId().equals(objectId)) {
            return root;
        }

        int count = root.getNodeCount();
        for (int i = 0; i < count; ++i) {
            ContentNode obj = root.getNode(i);
            if (obj.isContainer()) {
                ContainerNode ret = findContainer((ContainerNode) obj,
                        objectId);
                if (null != ret) {
                    return ret;
                }
            }
        }

        return null;
    }

    // recursion routine for searching files within refered folder in local tree
    // model
    private void collectFileItems(final ContainerNode root,
            List<FileItem> fileList) {
        // Walks depth-first, so files of nested containers appear in tree order. Containers
        // themselves are never added.
        int count = root.getNodeCount();
        for (int i = 0; i < count; ++i) {
            ContentNode obj = root.getNode(i);
            if (obj.isContainer()) {
                collectFileItems((ContainerNode) obj, fileList);
            } else if (obj.isItem()) {
                FileItem item = toFileItem((ItemNode) obj);
                fileList.add(item);
            }
        }
    }

    // convert local ItemNode object to FileItem object to be
    // passed to user.
    private FileItem toFileItem(final ItemNode f) {
        // Unlike the inline conversion in MSG_BROWSE, this looks for a size on the first resource.
        // Example: item size 0 with resource size "1048576" gives 1048576; a value "abc" leaves 0.
        // Returns null for a null argument or a node that is not an item.
        if (null != f && f.isItem()) {
            FileItem item = new FileItem();
            item.setContentType(ContentItem.ContentType.FILE_ITEM);
            item.setDate(f.getDate());
            item.setProtocolInfo(f.getProtocolInfo());
            item.setResURL(f.getResUrl());
            long size = 0;
            // A non-positive item size falls back to the first resource's "size" attribute when
            // that is not empty. A non-numeric value leaves the size at 0.
            if (0 < f.getSize()) {
                size = f.getSize();
            }

            item.setMimeType(f.getMimeType());

            if (0 < f.getResourceList().size()) {
                ResourceNode res = f.getResource(0);
                item.setProtocolInfo(res.getProtocolInfo());
                item.setMimeType(res.getMimeType());
                item.setResURL(res.getUrl());
                if (0 == size && 0 != res.getAttribute("size").length()) {
                    try {
                        size = Long.parseLong(res.getAttribute("size"));
                    } catch (NumberFormatException e) {
                    }
                }
            }

            item.setSize(size);

            ResourceNode res = f.getAttachedResource();
            if (null != res && res.isValid()) {
                ResourceItem resItem = new ResourceItem();
                resItem.setContentType(ContentItem.ContentType.RESOURCE_ITEM);
                resItem.setProtocolInfo(res.getProtocol());
                resItem.setResURL(res.getUrl());
                resItem.setFormat(res.getMimeType());

                item.setResItem(resItem);
            }

            item.setObjectId(f.getId());
            item.setParentId(f.getParentId());
            item.setTitle(f.getTitle());

            return item;
        }

        return null;
    }

    @Override
    public void onDeviceAdded(DlnaDevice dev) {
        if (null != deviceChangeListener) {
            if (dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1")) {
                deviceChangeListener.onDeviceAdded(DeviceType.MEDIA_SERVER, dev.getFriendlyName());
            } else if (dev.getDeviceType().equals(
                    "urn:schemas-upnp-org:device:MediaRenderer:1")) {
                deviceChangeListener.onDeviceAdded(DeviceType.MEDIA_RENDERER, dev.getFriendlyName());
            }
        }
    }

    @Override
    public void onDeviceRemoved(DlnaDevice dev) {
        if (null != deviceChangeListener) {
            if (dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1")) {
                deviceChangeListener.onDeviceRemoved(DeviceType.MEDIA_SERVER, dev.getFriendlyName());
            } else if (dev.getDeviceType().equals(
                    "urn:schemas-upnp-org:device:MediaRenderer:1")) {
                deviceChangeListener.onDeviceRemoved(DeviceType.MEDIA_RENDERER, dev.getFriendlyName());
            }
        }
    }

    @Override
    public void handleServiceEvent(String sid, long seq, String varName, String value) {
        // content directory changed on the selected server, reload the tree
        if (null != selectedServer) {
            if (selectedServer.getService("urn:schemas-upnp-org:service:ContentDirectory:1")
                    .getSid().equals(sid)) {
                serverTimeoutCount = 0;

                if (null != resolvedObjectId && resolvedObjectId.length() > 0) {
                    loadFileTree(selectedServer, resolvedObjectId, true);
                }

                if (null != eventListener) {
                    eventListener.onEventReceived(DLNAEventType.CONTENT_DIRECTORY_UPDATE, "");
                }
            }
        }

        // transport state change on the selected renderer
        if (null != selectedRenderer) {
            if (selectedRenderer.getService("urn:schemas-upnp-org:service:AVTransport:1")
                    .getSid().equals(sid)) {
                XmlNode root = null;

                try {
                    root = (new XmlParser()).parse(value);
                } catch (XmlParseException e) {
                    e.printStackTrace();
                    // A value that cannot be parsed returns before the renderer miss counter is
                    // cleared.
                    return;
                }

                // Any event that parses counts as proof the renderer is alive, even if it carries
                // no TransportState.
                resetRenderTimeout();

                if (null == root) {
                    return;
                }

                XmlNode instance = root.getNode("InstanceID");
                if (null == instance) {
                    return;
                }

                XmlNode child = instance.getNode("TransportState");
                if (null != child) {
                    // The state is taken from the val attribute of InstanceID/TransportState and
                    // goes through the same path as polled states.
                    updateRenderState(child.getAttributeValue("val"));
                }
            }
        }
    }

    /**
     * Carries two objects because msg.obj can hold only one.
     */
    class MetaDataRequest {
        public Object metaData;
        public Object callback;
    }

    public void setMediaMetaData(AVMetaData metaData,
            IDLNAServiceProvider.ISetMediaMetaDataCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SET_MEDIA_META_DATA;
            MetaDataRequest req = new MetaDataRequest();
            req.metaData = metaData;
            req.callback = callBack;

            msg.obj = req;
            handler.sendMessage(msg);
        }
    }

    @Override
    public String getTrackName() {
        return trackName;
    }

    /**
     * Returns the UDN, or "" when no renderer is selected; the server and name getters below
     * follow the same rule.
     */
    @Override
    public String getSelectedRenderId() {
        if (null == selectedRenderer) {
            return "";
        }

        return selectedRenderer.getUdn();
    }

    @Override
    public String getSelectedServerId() {
        if (null == selectedServer) {
            return "";
        }

        return selectedServer.getUdn();
    }

    @Override
    public String getSelectedRenderName() {
        if (null == selectedRenderer) {
            return "";
        }

        return selectedRenderer.getFriendlyName();
    }

    @Override
    public String getSelectedServerName() {
        if (null == selectedServer) {
            return "";
        }

        return selectedServer.getFriendlyName();
    }

    /**
     * Both server types read the server list, and any other type reads the renderer list. An empty
     * list starts a new search and returns null. Otherwise every third call for that side also
     * starts a search. Returns a map from UDN to friendly name after filtering, or null when
     * nothing passes the filter.
     */
    @Override
    public Map<String, String> getDeviceMap(DLNADeviceType devType) {
        DlnaDeviceList devices = null;

        if (devType == DLNADeviceType.MEDIA_SERVER || devType == DLNADeviceType.MEDIA_SERVER_BAIDU_MINI_ROUTER) {
            devices = mediaController.getMediaServers();
        } else {
            devices = mediaController.getMediaRenderers();
        }

        // An empty list also restarts that side's refresh count at zero.
        if (0 == devices.size()) {
            if (devType == DLNADeviceType.MEDIA_SERVER || devType == DLNADeviceType.MEDIA_SERVER_BAIDU_MINI_ROUTER) {
                serverRefreshCount = 0;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_SERVER_TIMEOUT);
                }
            } else {
                rendererRefreshCount = 0;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_RENDER_TIMEOUT);
                }
            }

            return null;
        }

        if (devType == DLNADeviceType.MEDIA_SERVER || devType == DLNADeviceType.MEDIA_SERVER_BAIDU_MINI_ROUTER) {
            serverRefreshCount++;
            // For example, calls 1 and 2 just return the map, call 3 also queues a new search and
            // restarts the count, and call 6 queues the next one.
            if (serverRefreshCount == 3) {
                serverRefreshCount = 0;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_SERVER_TIMEOUT);
                }
            }
        } else {
            rendererRefreshCount++;
            if (rendererRefreshCount == 3) {
                rendererRefreshCount = 0;
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_RENDER_TIMEOUT);
                }
            }
        }

        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < devices.size(); ++i) {
            DlnaDevice dev = devices.getDevice(i);
            // The router type keeps only servers whose model name matches the same names as
            // resolveObjectId; the TV type keeps only renderers whose friendly name contains the
            // matched text.
            if (devType == DLNADeviceType.MEDIA_SERVER_BAIDU_MINI_ROUTER && !dev.getModelName().equalsIgnoreCase("Baidu MiniRouter")
                    && !dev.getModelName().startsWith("Baidu Router")) {
                continue;
            }

            if (devType == DLNADeviceType.MEDIA_RENDER_BAIDU_TV && !dev.getFriendlyName().contains("BaiduTV"))
                continue;

            map.put(dev.getUdn(), dev.getFriendlyName());
        }

        if (map.size() == 0) {
            return null;
        } else {
            return map;
        }
    }

    @Override
    public String getDeviceIP(String udn) {
        // Returns null for an unknown UDN or a device without address info.
        DlnaDevice device = mediaController.getDevice(udn);

        if (device != null && device.getAddressInfo() != null) {
            return device.getAddressInfo().getIpAddress();
        }

        return null;
    }

    /**
     * Queued like the other setters; the flag goes in the Bundle under KEY_SUB_SWITCH.
     */
    public void setSubSwitch(boolean bOpened, IDLNAServiceProvider.ISetSubSwitchCallBack callBack) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putBoolean(KEY_SUB_SWITCH, bOpened);
            msg.setData(data);
            msg.obj = callBack;
            msg.what = MSG_SET_SUB_SWITCH;
            handler.sendMessage(msg);
        }
    }
}
