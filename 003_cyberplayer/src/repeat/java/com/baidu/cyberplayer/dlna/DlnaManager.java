/*
 * Drives a DLNA media renderer through a MediaController. Public calls post messages to a handler
 * on a dedicated looper thread, which runs each controller command in turn and reports the result
 * to the action listener. After a renderer is selected, three timers poll its transport state,
 * duration and position into cached strings, and renderer AVTransport events feed the same state
 * path. State changes fire events on the event listener and drive the accounting of playback time,
 * which is sent as a log report. Before enableDLNA, callers must set an action listener and call
 * initialize; enableDLNA must run before a renderer is selected, because selection schedules the
 * timers that enable creates.
 */
package com.baidu.cyberplayer.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.cyberplayer.utils.Device;
import com.baidu.cyberplayer.utils.DeviceList;
import com.baidu.cyberplayer.utils.DeviceListener;
import com.baidu.cyberplayer.utils.EventNotifyListener;
import com.baidu.cyberplayer.utils.LicenseManager;
import com.baidu.cyberplayer.utils.LogReporter;
import com.baidu.cyberplayer.utils.MediaController;
import com.baidu.cyberplayer.utils.StatisticPoster;
import com.baidu.cyberplayer.utils.XmlNode;
import com.baidu.cyberplayer.utils.XmlParseException;
import com.baidu.cyberplayer.utils.XmlParser;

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

public class DlnaManager implements IDLNAServiceProvider, ControllerListener,
		DeviceListener, EventNotifyListener {

	class DurationTask extends TimerTask {
		@Override
		public void run() {
			// Polls only while PLAYING, or while PAUSED_PLAYBACK with the duration still 00:00:00,
			// so an item paused before its duration was read still gets one; a known duration is
			// not polled during a pause.
			if (!renderState.equalsIgnoreCase("PLAYING")
					&& (!renderState.equalsIgnoreCase("PAUSED_PLAYBACK") || !duration
							.equals("00:00:00"))) {
				return;
			}
			try {

				// updateDuration normalizes the value and drops unchanged ones, so polling every
				// two seconds fires an event only on a change; any exception, such as having no
				// renderer, is printed and the next tick tries again.
				String mediaDuration = controller.getMediaDuration(renderDevice);
				updateDuration(mediaDuration);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The looper thread on which every controller command runs, one message at a time, so commands
	 * from any caller are serialized in the order they were posted.
	 */
	class MessageThread extends Thread {
		@Override
		public void run() {
			// prepare must come before the Handler is built, because the Handler binds to the
			// looper of the thread that creates it.
			Looper.prepare();
			handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_ENABLE:
						// Timers of an earlier enable are cancelled, so they stop polling.
						if (null != renderStateTimer) {
							renderStateTimer.cancel();
							durationTimer.cancel();
							positionTimer.cancel();
						}
						// Clearing renderDevice here is what lets the next MSG_SELECT_RENDER
						// schedule the new timers, since scheduling happens only while no renderer
						// is selected.
						resetPlayback();

						// New Timer and TimerTask objects are built on each enable because a
						// cancelled Timer takes no new tasks and a TimerTask can be scheduled only
						// once; they start running at the first render selection.
						if (controller.start()) {
							renderStateTimer = new Timer();
							durationTimer = new Timer();
							positionTimer = new Timer();

							renderStateTask = new RenderStateTask();
							durationTask = new DurationTask();
							positionTask = new PositionTask();

							actionListener.onEnableDLNA(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onEnableDLNA(false, ERROR_UNKNOWN,
									getErrorText(ERROR_UNKNOWN));
						}
						break;
					case MSG_DISABLE:
						// Sends the play time that is still open: with playStartTime 10,000 ms,
						// now 25,500 ms and 4,000 ms accumulated, 19,500 ms gives 19 s; anything
						// under a second sends nothing.
						if (renderState.equalsIgnoreCase("PLAYING")
								&& null != mediaURI) {
							long currPlayTime = System.currentTimeMillis();
							long sinceStart = currPlayTime - playStartTime
									+ accumulatedPlayTime;
							long secs = sinceStart / 1000;
							if (secs > 0L) {
								reportPlayback(secs);
							}
						}

						// Timers are cancelled and nulled before the controller stops, so polling
						// tasks stop querying a controller that is shutting down.
						if (null != renderStateTimer) {
							renderStateTimer.cancel();
							renderStateTimer = null;
						}

						if (null != durationTimer) {
							durationTimer.cancel();
							durationTimer = null;
						}

						if (null != positionTimer) {
							positionTimer.cancel();
							positionTimer = null;
						}

						if (controller.stop()) {
							actionListener.onDisableDLNA(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onDisableDLNA(false, ERROR_UNKNOWN,
									getErrorText(ERROR_UNKNOWN));
						}
						break;
					case MSG_SET_MEDIA_URI:
						String uri = msg.obj.toString();
						// Stored before the call so that reportError can include the URI when the
						// call fails.
						mediaURI = uri;

						if (controller.setMediaURI(renderDevice, uri)) {
							// State returns to STOPPED with 00:00:00 times, so the duration and
							// position pollers stay idle until the state poll sees the new media
							// PLAYING.
							resetRenderState();
							actionListener.onSetMediaURI(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							// reportError needs the renderer's name. errorCode and errorMessage
							// are the values last stored by setErrorInfo.
							if (renderDevice != null) {
								reportError();
							}
							actionListener.onSetMediaURI(false, errorCode,
									errorMessage);
						}

						break;
					case MSG_PLAY:
						if (controller.play(renderDevice)) {
							actionListener.onPlay(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							if (renderDevice != null) {
								reportError();
							}

							actionListener.onPlay(false, errorCode, errorMessage);
						}
						break;
					case MSG_PAUSE:
						if (controller.pause(renderDevice)) {
							actionListener.onPause(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onPause(false, errorCode,
									errorMessage);
						}
						break;
					case MSG_STOP:
						if (controller.stop(renderDevice)) {
							actionListener.onStop(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onStop(false, errorCode,
									errorMessage);
						}
						break;
					case MSG_SELECT_RENDER: {
						String renderName = msg.obj.toString();

						// No render list fetched yet means no device by that name.
						Device device = null == renderNames ? null : controller
								.getDevice(renderNames.get(renderName));

						// return ends handleMessage right after the failure callback, so no
						// renderer or timer state changes for an unknown name.
						if (null == device) {
							actionListener.onSelectRenderDevice(false,
									CG_INVALID_RENDER,
									getErrorText(CG_INVALID_RENDER));
							return;
						}
						// Timers are scheduled with zero delay only on the first selection after
						// enable; later selections reuse the running tasks. Timer.schedule throws
						// IllegalStateException for a task that is already scheduled or a
						// cancelled timer.
						if (null == renderDevice) {
							try {
								renderStateTimer.schedule(renderStateTask, 0, RENDER_STATE_PERIOD);
								durationTimer.schedule(durationTask, 0, DURATION_PERIOD);
								positionTimer.schedule(positionTask, 0, POSITION_PERIOD);
							} catch (IllegalStateException e) {
								// ignoring this Exception
							}
						}

						// The event subscription follows the selected device: the old one is
						// unsubscribed before the new one is subscribed, so onEventNotify matches
						// the new renderer's subscription id. Reselecting the same device skips
						// this.
						if (device != renderDevice) {
							if (null != renderDevice) {
								controller.unsubscribe(renderDevice);
							}

							renderDevice = device;
							controller.subscribe(renderDevice);
							
							try{
								// The result is discarded and any failure is swallowed, so
								// selection still reports success.
								controller.getProtocolInfo(renderDevice);
							}catch(Exception e){
							}
						}

						actionListener.onSelectRenderDevice(true, CG_OK,
								getErrorText(CG_OK));
						break;

					}
					case MSG_SET_VOLUME:
						int vol = msg.arg1;

						if (controller.setVolume(renderDevice, vol)) {
							actionListener.onSetVolume(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onSetVolume(false, errorCode,
									errorMessage);
						}
						break;
					case MSG_GET_VOLUME:
						// -1 is the volume passed to every failure callback. A
						// NullPointerException maps to ERROR_NULL (-3), a DeviceException to the
						// stored error, and anything else to ERROR_UNKNOWN.
						int volume = -1;
						try {
							volume = controller.getVolume(renderDevice);
						} catch (NullPointerException e) {
							actionListener.onGetVolume(false, volume,
									ERROR_NULL, getErrorText(ERROR_NULL));
							return;
						} catch (DeviceException e) {
							actionListener.onGetVolume(false, volume,
									errorCode, errorMessage);
							return;
						} catch (Exception e) {
							actionListener.onGetVolume(false, volume,
									ERROR_UNKNOWN,
									getErrorText(ERROR_UNKNOWN));
							return;
						}

						actionListener.onGetVolume(true, volume, CG_OK,
								getErrorText(CG_OK));
						break;
					case MSG_MUTE_ON:
						if (controller.setMute(renderDevice, true)) {
							actionListener.onSetMute(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onSetMute(false, errorCode,
									errorMessage);
						}
						break;
					case MSG_MUTE_OFF:
						if (controller.setMute(renderDevice, false)) {
							actionListener.onSetMute(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onSetMute(false, errorCode,
									errorMessage);
						}
						break;
					case MSG_GET_MUTE:

						// false is the mute value on every failure callback, with the same
						// exception-to-code mapping as MSG_GET_VOLUME.
						boolean isMute = false;
						try {
							isMute = controller.getMute(renderDevice);
						} catch (NullPointerException e) {
							actionListener.onGetMute(false, isMute, ERROR_NULL,
									getErrorText(ERROR_NULL));
							return;
						} catch (DeviceException e) {
							actionListener.onGetMute(false, isMute, errorCode,
									errorMessage);
							return;
						} catch (Exception e) {
							actionListener.onGetMute(false, isMute,
									ERROR_UNKNOWN, getErrorText(ERROR_UNKNOWN));
							return;
						}
						actionListener.onGetMute(true, isMute, CG_OK,
								getErrorText(CG_OK));
						break;
					case MSG_SEEK:
						String position = msg.obj.toString();

						// For zero-padded HH:mm:ss strings, string order is time order: from
						// "00:01:30", seeking to "00:02:00" gives RIGHT and "00:00:45" gives LEFT.
						int result = position.compareTo(DlnaManager.this.position);
						if (result > 0) {
							seekDirection = "RIGHT";
						} else if (result < 0) {
							seekDirection = "LEFT";
						} else {
							seekDirection = "NONE";
						}

						// Both positions are set before the command so that PositionTask can hold
						// back stale reports until the renderer reaches the target.
						lastPosition = DlnaManager.this.position;
						DlnaManager.this.position = position;

						if ((controller.seek(renderDevice, position))) {
							actionListener.onSeek(true, CG_OK,
									getErrorText(CG_OK));
						} else {
							actionListener.onSeek(false, errorCode,
									errorMessage);
						}

						break;
					case MSG_GET_PROTOCOLS:
						String protocols;
						try {
							// On failure, the callbacks receive an empty protocol string.
							protocols = controller.getProtocolInfo(renderDevice);
						} catch (NullPointerException e) {
							actionListener.onGetSupportedProtocols(false, "",
									ERROR_NULL, getErrorText(ERROR_NULL));
							return;
						} catch (DeviceException e) {
							actionListener.onGetSupportedProtocols(false, "",
									errorCode, errorMessage);
							return;
						} catch (Exception e) {
							actionListener.onGetSupportedProtocols(false, "",
									ERROR_UNKNOWN,
									getErrorText(ERROR_UNKNOWN));
							return;
						}
						actionListener.onGetSupportedProtocols(true,
								protocols, CG_OK, getErrorText(CG_OK));
						break;
					case MSG_REFRESH:
						// Restarts discovery; getRenderList posts this after three empty renderer
						// lists in a row.
						controller.stopDiscovery();
						controller.startDiscovery();
						break;
					case MSG_RESET:
						controller.stopService();
						controller.startService();
						break;
					}
				}
			};

			// The constructor's wait loop rechecks handler under this lock, so a notify sent
			// before the constructor starts waiting is not lost.
			synchronized (handlerLock) {
				handlerLock.notify();
			}

			Looper.loop();
		}
	}

	/**
	 * Polls the position every second, gated like DurationTask: while PLAYING, or while paused
	 * with the position still 00:00:00.
	 */
	class PositionTask extends TimerTask {
		@Override
		public void run() {
			if (!renderState.equalsIgnoreCase("PLAYING")
					&& (!renderState.equalsIgnoreCase("PAUSED_PLAYBACK") || !position
							.equals("00:00:00"))) {
				return;
			}
			try {

				String reportedPosition = controller.getPosition(renderDevice);
				// formatTime converts the renderer's string to HH:mm:ss, so "00:01:02.500" becomes
				// "00:01:02"; a string that fails to parse gives null, and the tick is skipped.
				String formatedPos = formatTime(reportedPosition);

				if (null == formatedPos) {
					return;
				}

				// After a seek, reports are accepted only once they confirm the move. RIGHT from
				// 00:01:00 to 00:03:00 ignores 00:01:02 and accepts 00:03:01. LEFT from 00:05:00
				// to 00:02:00 accepts 00:02:01 but not 00:05:01. A report equal to the target is
				// accepted in neither case.
				if (!seekDirection.equals("NONE")) {
					int isRight = formatedPos.compareTo(position);
					int isLeft = formatedPos.compareTo(lastPosition);

					if ((seekDirection.equals("LEFT") && isLeft < 0 && isRight > 0)) {
						seekDirection = "NONE";
						updatePosition(formatedPos);
					} else if (seekDirection.equals("RIGHT") && isRight > 0) {
						seekDirection = "NONE";
						updatePosition(formatedPos);
					} else {
						return;
					}

				} else {
					updatePosition(formatedPos);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Polls the transport state every second once a renderer is selected; updateRenderState drops
	 * unchanged values.
	 */
	class RenderStateTask extends TimerTask {
		@Override
		public void run() {
			if (null == renderDevice) {
				return;
			}
			try {

				String renderState = controller.getTransportState(renderDevice);
				updateRenderState(renderState);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created lazily by getInstance; the context from the first call is the one that stays.
	 */
	private static DlnaManager instance = null;

	private MediaController controller = null;

	private LicenseManager sdkManager = null;

	private Device renderDevice = null;
	private Device serverDevice = null;

	/**
	 * Maps renderer name to id; getRenderList rebuilds it and MSG_SELECT_RENDER uses it to resolve
	 * a name. When two devices share a name, the later one wins.
	 */
	private Map<String, String> renderNames = null;

	private Map<String, String> serviceMap = null;

	private DLNAActionListener actionListener = null;
	private DLNADeviceEventListener eventListener = null;
	private DeviceChangeListener deviceChangeListener = null;

	private Timer durationTimer = null;
	private Timer positionTimer = null;
	private Timer renderStateTimer = null;

	private Context context = null;

	/**
	 * Transport state names are compared case-insensitively; position, lastPosition and duration
	 * hold HH:mm:ss strings.
	 */
	private String renderState;
	private String position;
	private String lastPosition;
	private String duration;
	private String mediaURI = null;
	/**
	 * One of NONE, LEFT or RIGHT. MSG_SEEK sets it, and PositionTask clears it once a report
	 * confirms the seek.
	 */
	private String seekDirection = "NONE";

	private String sessionId;

	/**
	 * Wall-clock ms at the last entry into PLAYING, and ms played before the last pause; the
	 * accumulated value resets to 0 only after a report is sent.
	 */
	private long playStartTime = 0;
	private long accumulatedPlayTime = 0;
	/**
	 * Copy of the last error code, used by reportError; errorCode and errorMessage are forwarded
	 * to the listener on a failed command.
	 */
	private int lastErrorCode = -1;

	private int errorCode = 0;
	private String errorMessage = "";

	private Handler handler = null;
	private final Object handlerLock = new Object();

	private TimerTask durationTask = null;
	private TimerTask positionTask = null;
	private TimerTask renderStateTask = null;

	private final String OBJECT_ID = "objectID";
	private final String FILTER = "filter";
	private final String START_INDEX = "startIndex";
	private final String SORT_CRITERIA = "sortCriteria";
	private final String REQUEST_COUNT = "requestCount";

	/**
	 * Poll periods in milliseconds.
	 */
	private final int RENDER_STATE_PERIOD = 1000;
	private final int DURATION_PERIOD = 2000;
	private final int POSITION_PERIOD = 1000;

	/*
	 * CX is short for Controller Exception CG is short for Controller General
	 */
	private final int CX_PERMISSION_DENIED = -4;
	private final int CX_NO_AVAILABLE_RESOURCE = -3;
	private final int CX_INVALID_RENDER = -2;

	/**
	 * getErrorText turns each of these codes into callback text.
	 */
	private final int ERROR_UNKNOWN = -1;
	private final int CG_INVALID_RENDER = CX_INVALID_RENDER;
	private final int CG_OK = 0;
	private final int ERROR_NULL = CX_NO_AVAILABLE_RESOURCE;

	private final int MSG_ENABLE = 101;
	private final int MSG_DISABLE = 102;
	private final int MSG_SET_MEDIA_URI = 103;
	private final int MSG_PLAY = 104;
	private final int MSG_PAUSE = 105;
	private final int MSG_STOP = 106;
	private final int MSG_SELECT_RENDER = 107;
	private final int MSG_MUTE_ON = 108;
	private final int MSG_MUTE_OFF = 109;
	private final int MSG_SEEK = 110;
	private final int MSG_SET_VOLUME = 111;
	private final int MSG_GET_VOLUME = 112;
	private final int MSG_GET_MUTE = 113;
	private final int MSG_GET_PROTOCOLS = 114;
	private final int MSG_RESERVED_115 = 115;
	private final int MSG_RESERVED_116 = 116;
	private final int MSG_RESERVED_117 = 117;
	private final int MSG_REFRESH = 118;
	private final int MSG_RESET = 119;

	/**
	 * Count of consecutive empty renderer lists seen by getRenderList.
	 */
	private int emptyRenderPolls;
	private int unusedCounter;

	/**
	 * Registers this instance as the controller's controller, event-notify and device listener,
	 * then starts the message thread.
	 */
	private DlnaManager(Context context) {

		controller = new MediaController();
		controller.setControllerListener(this);
		controller.setEventNotifyListener(this);
		controller.setDeviceListener(this);
		this.context = context;

		// The handler is created on the new thread, so the constructor waits for it; calls that
		// post messages right after construction then find it.
		new MessageThread().start();

		synchronized (handlerLock) {
			try {
				while (handler == null)
					handlerLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the selected devices and poll counters, then the cached render state; used on each
	 * enable.
	 */
	private void resetPlayback() {
		this.renderDevice = null;
		this.serverDevice = null;

		emptyRenderPolls = 0;
		unusedCounter = 0;

		resetRenderState();
	}

	private void resetRenderState() {
		position = "00:00:00";
		duration = "00:00:00";
		lastPosition = "00:00:00";
		seekDirection = "NONE";
		renderState = "STOPPED";
	}

	/**
	 * Drops values that fail to parse or are unchanged, so listeners see each distinct duration
	 * once.
	 */
	public void updateDuration(String dura) {
		String newValue = formatTime(dura);
		if (null == newValue) {
			return;
		}

		if (newValue.equals(duration)) {
			return;
		}

		duration = newValue;

		if (null != eventListener) {
			eventListener.onEventReceived(DLNAEventType.DURATION_UPDATE, duration);
		}
	}

	/**
	 * Expects an already formatted position; only a change fires POSITION_UPDATE.
	 */
	public void updatePosition(String pos) {
		if (pos.equals(position)) {
			return;
		}

		position = pos;

		if (null != eventListener) {
			eventListener.onEventReceived(DLNAEventType.POSITION_UPDATE, position);
		}
	}

	/**
	 * Called from RenderStateTask and onEventNotify; synchronization keeps each transition's check
	 * and update of renderState and the timing fields whole.
	 */
	public synchronized void updateRenderState(String state) {
		if (state.equalsIgnoreCase(renderState)) {
			return;
		}

		String oldState = renderState;
		renderState = state;

		if (null != eventListener) {
			eventListener.onEventReceived(DLNAEventType.RENDER_STATE_UPDATE, renderState);
		}

		if (renderState.equalsIgnoreCase("PLAYING")) {
			// A new session id is taken on every entry into PLAYING; reportPlayback needs it to
			// send anything.
			sessionId = controller.getSessionId();
		}

		// Example: PLAYING from 10,000 ms, paused at 40,000, which stores 30,000 accumulated;
		// PLAYING again at 50,000; STOPPED at 65,000 gives 15,000 + 30,000 = 45 s reported.
		// PAUSED→STOPPED reports the accumulated time alone. The early returns skip only the
		// report, since the event has already fired.
		if (oldState.equalsIgnoreCase("PLAYING")
				&& (renderState.equalsIgnoreCase("STOPPED") || renderState
						.equalsIgnoreCase("TRANSITIONING"))) {
			long currPlayTime = System.currentTimeMillis();
			long sinceStart = currPlayTime - playStartTime
					+ accumulatedPlayTime;
			long secs = sinceStart / 1000;
			if (secs <= 0L) {
				return;
			}

			reportPlayback(secs);

		} else if (oldState.equalsIgnoreCase("PAUSED_PLAYBACK")
				&& renderState.equalsIgnoreCase("STOPPED")) {
			long sinceStart = accumulatedPlayTime;

			long secs = sinceStart / 1000;

			if (secs <= 0L) {
				return;
			}

			reportPlayback(secs);

		} else if (oldState.equalsIgnoreCase("PLAYING")
				&& renderState.equalsIgnoreCase("PAUSED_PLAYBACK")) {
			accumulatedPlayTime = System.currentTimeMillis() - playStartTime
					+ accumulatedPlayTime;

		} else if (renderState.equalsIgnoreCase("PLAYING")) {
			playStartTime = System.currentTimeMillis();
		}

	}

	/**
	 * Parses and reformats with HH:mm:ss, padding fields, so "0:5:7" becomes "00:05:07"; returns
	 * null when parsing fails.
	 */
	private String formatTime(String oldTimeFormat) {

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String newTimeFormat = null;

		try {
			Date date = sdf.parse(oldTimeFormat);
			newTimeFormat = sdf.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return newTimeFormat;
	}

	/**
	 * Converts HH:mm:ss to seconds: "01:02:03" gives 3,723; a string that fails to parse gives 0.
	 */
	private long toSeconds(String time) {
		long result = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		try {
			Date date = sdf.parse(time);
			long hours = date.getHours();
			long minitues = date.getMinutes();
			long seconds = date.getSeconds();

			result = hours * 3600 + minitues * 60 + seconds;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Later calls return the existing instance and ignore their context.
	 */
	public static DlnaManager getInstance(Context context) {
		if (instance == null) {
			instance = new DlnaManager(context);
		}

		return instance;
	}

	/**
	 * Sends nothing without a session id or renderer, and in that case accumulatedPlayTime is
	 * kept; the media duration is sent in seconds through toSeconds.
	 */
	void reportPlayback(long seconds) {
        if (null == sessionId || 0 == sessionId.length()) {
            return;
        }

        if (null == renderDevice) {
            return;
        }

        String deviceName = renderDevice.getName();

        JSONObject errLogs = new JSONObject();
        try {

            errLogs.put("04", sessionId);
            errLogs.put("07", toSeconds(duration));
            errLogs.put("09", deviceName);
            errLogs.put("08", seconds);
            errLogs.put("01", "020101");

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        LogReporter.report(context, errLogs);

        accumulatedPlayTime = 0;
	}

	/**
	 * Unlike reportPlayback, a JSONException still sends whatever fields were already put.
	 */
	void reportError() {
        if (null == renderDevice) {
            return;
        }

        String deviceName = renderDevice.getName();

        JSONObject errLogs = new JSONObject();
        try {
            errLogs.put("04", this.mediaURI);
            errLogs.put("09", deviceName);
            errLogs.put("10", lastErrorCode);
            errLogs.put("01", "020201");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogReporter.report(context, errLogs);
	}

	@Override
	public void initialize(String appkey, String secret) {
		LicenseManager.setKeys(appkey, secret);
		sdkManager = LicenseManager.getInstance(context);
		sdkManager.verify();
		
		StatisticPoster.setAppKey(appkey);
		StatisticPoster.getInstance(context).checkAndSend();
	}

	@Override
	public void enableDLNA() {
		// The permission check runs on the caller's thread, and the denial callback goes out right
		// away without touching the handler.
		if (null == sdkManager || !sdkManager.hasPermission("05")) {
			actionListener.onEnableDLNA(false, CX_PERMISSION_DENIED,
					getErrorText(CX_PERMISSION_DENIED));
			return;
		}

		handler.sendEmptyMessage(MSG_ENABLE);
	}

	@Override
	public void disableDLNA() {
		handler.sendEmptyMessage(MSG_DISABLE);
	}
	

	@Override
	public List<String> getRenderList() {

		// Runs on the caller's thread. Every third empty result in a row posts MSG_REFRESH and
		// resets the count; an empty list returns null, not an empty list. A non-empty list
		// rebuilds renderNames, and the names come back in HashMap key order.
		DeviceList devices = controller.getRendererList();
		int size = devices.size();

		if (0 == size) {
			emptyRenderPolls++;
			if (3 == emptyRenderPolls) {
				emptyRenderPolls = 0;
				handler.sendEmptyMessage(MSG_REFRESH);
			}
			return null;
		}

		renderNames = new HashMap<String, String>();

		for (int i = 0; i < devices.size(); ++i) {
			Device device = devices.getDevice(i);
			String deviceName = device.getName();
			String deviceId = device.getId();
			renderNames.put(deviceName, deviceId);
		}

		return new ArrayList<String>(renderNames.keySet());
	}

	@Override
	public void selectRenderDevice(String renderName) {

		// obtainMessage takes a Message from the pool and targets this handler.
		Message message = handler.obtainMessage();
		message.what = MSG_SELECT_RENDER;
		message.obj = renderName;

		handler.sendMessage(message);
	}

	@Override
	public void setMediaURI(String uri) {
		Message message = handler.obtainMessage();

		message.what = MSG_SET_MEDIA_URI;
		message.obj = uri;

		handler.sendMessage(message);
	}

	@Override
	public void play() {
		handler.sendEmptyMessage(MSG_PLAY);
	}

	@Override
	public void pause() {
		handler.sendEmptyMessage(MSG_PAUSE);
	}

	@Override
	public void stop() {
		handler.sendEmptyMessage(MSG_STOP);
	}

	@Override
	public void seek(String position) {
		Message message = handler.obtainMessage();
		message.what = MSG_SEEK;
		message.obj = position;

		handler.sendMessage(message);
	}

	@Override
	public void getVolume() {
		handler.sendEmptyMessage(MSG_GET_VOLUME);
	}

	@Override
	public void setVolume(int number) {
		Message message = handler.obtainMessage();
		message.what = MSG_SET_VOLUME;
		message.arg1 = number;

		handler.sendMessage(message);
	}

	@Override
	public void getMuteStat() {
		handler.sendEmptyMessage(MSG_GET_MUTE);
	}

	@Override
	public void setMuteStat(boolean on) {
		if (on) {
			handler.sendEmptyMessage(MSG_MUTE_ON);
		} else {
			handler.sendEmptyMessage(MSG_MUTE_OFF);
		}
	}

	@Override
	public void getSupportedProtocols() {
		handler.sendEmptyMessage(MSG_GET_PROTOCOLS);
	}

	@Override
	public String getMediaDuration() {
		return duration;
	}

	@Override
	public String getMediaPosition() {
		return position;
	}

	@Override
	public String getRenderState() {
		return this.renderState;
	}

	@Override
	public boolean addEventListener(DLNADeviceEventListener listener) {
		eventListener = listener;
		return true;
	}

	@Override
	public boolean addActionCallBack(DLNAActionListener listener) {
		this.actionListener = listener;
		return true;
	}

	@Override
	public boolean addDeviceChangeListener(DeviceChangeListener listener) {
		deviceChangeListener = listener;
		return true;
	}

	/**
	 * The stored code and message are what the handler forwards on the next failed command.
	 */
	public void setErrorInfo(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.lastErrorCode = errorCode;
	}

	/**
	 * -5 has text here but no constant in this class; any other unlisted code maps to "Unknown
	 * Error".
	 */
	private String getErrorText(int errorCode) {
		String result = "";
		switch (errorCode) {
		case 0:
			result = "";
			break;
		case -1:
			result = "Unknown Error";
			break;
		case -2:
			result = "invalid render name";
			break;
		case -3:
			result = "Underlying resource hasn't been ready";
			break;
		case -4:
			result = "Permission denied";
			break;
		case -5:
			result = "invalid server name";
			break;
		default:
			result = "Unknown Error";
			break;
		}
		return result;
	}

	/*
	 * anything related to DeviceChangeListener belows
	 */
	@Override
	public void onDeviceAdded(Device device) {
		// Only MediaServer:1 and MediaRenderer:1 device types are forwarded; others are ignored.
		if (null != deviceChangeListener) {
			if (device.getDeviceType()
					.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
				deviceChangeListener.onDeviceAdded(DeviceType.MEDIA_SERVER,
						device.getName());
			} else if (device.getDeviceType().equals(
					"urn:schemas-upnp-org:device:MediaRenderer:1")) {
				deviceChangeListener.onDeviceAdded(DeviceType.MEDIA_RENDERER,
						device.getName());
			}
		}
	}

	@Override
	public void onDeviceRemoved(Device device) {
		if (null != deviceChangeListener) {
			if (device.getDeviceType()
					.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
				deviceChangeListener.onDeviceRemoved(DeviceType.MEDIA_SERVER,
						device.getName());
			} else if (device.getDeviceType().equals(
					"urn:schemas-upnp-org:device:MediaRenderer:1")) {
				deviceChangeListener.onDeviceRemoved(DeviceType.MEDIA_RENDERER,
						device.getName());
			}
		}
	}

	@Override
	public void onEventNotify(String subscriptionId, long seq, String var, String value) {
		// When a server device is set, only its ContentDirectory events are handled and renderer
		// events are ignored.
		if (null != serverDevice) {
			if (serverDevice
					.getService("urn:schemas-upnp-org:service:ContentDirectory:1")
					.getSubscriptionId().equals(subscriptionId)) {
				if (null != eventListener) {
					eventListener.onEventReceived(DLNAEventType.CONTENT_DIRECTORY_UPDATE, "");
				}
			}
		} else if (null != renderDevice) {

			if (renderDevice
					.getService("urn:schemas-upnp-org:service:AVTransport:1")
					.getSubscriptionId().equals(subscriptionId)) {
				XmlNode lastChangeNode = null;
				try {
					XmlParser parser = new XmlParser();
					// The value carries the LastChange XML; the TransportState val under
					// InstanceID takes the same path as polling, so a repeated state is dropped.
					lastChangeNode = parser.parse(value);
				} catch (XmlParseException e) {
					e.printStackTrace();
					return;
				}

				if (lastChangeNode == null) {
					return;
				}

				XmlNode instanceID = lastChangeNode
						.getNode("InstanceID");
				if (instanceID == null) {
					return;
				}

				XmlNode transportState = instanceID
						.getNode("TransportState");
				if (transportState == null) {
					return;
				}

				String newState = transportState.getAttributeValue("val");
				updateRenderState(newState);
			}

		}

	}

}
