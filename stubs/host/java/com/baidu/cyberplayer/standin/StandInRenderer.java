package com.baidu.cyberplayer.standin;

import java.util.HashMap;
import java.util.Map;

import org.cybergarage.upnp.Action;

/**
 * Stand-in (host side, not product code): a DLNA media renderer (AVTransport, RenderingControl,
 * ConnectionManager) on loopback. It plays the media the host registers (URI -> duration): the
 * position advances with time while playing and the state goes STOPPED at the end; seek, pause,
 * stop, volume (0-10) and mute act on that state, and TransportState changes are evented through
 * AVTransport's LastChange.
 */
public final class StandInRenderer extends UpnpStandIn {
    public static final String SINK = "http-get:*:video/mp4:*,http-get:*:audio/mpeg:*,http-get:*:text/plain:*";

    private final Map<String, Long> media = new HashMap<String, Long>();
    private String uri = "";
    private String metaData = "";
    private String state = "NO_MEDIA_PRESENT";
    private long positionMs;
    private long playingSince;
    private int volume = 5;
    private boolean mute;

    public StandInRenderer(String name, String udn, int port) {
        super("MediaRenderer", name, udn, port,
                "AVTransport:" + actions("SetAVTransportURI(InstanceID,CurrentURI,CurrentURIMetaData|);"
                        + "Play(InstanceID,Speed|);Pause(InstanceID|);Stop(InstanceID|);Seek(InstanceID,Unit,Target|);"
                        + "GetPositionInfo(InstanceID|Track,TrackDuration,TrackMetaData,TrackURI,RelTime,AbsTime);"
                        + "GetTransportInfo(InstanceID|CurrentTransportState,CurrentTransportStatus,CurrentSpeed)")
                        + "<serviceStateTable><stateVariable sendEvents=\"yes\"><name>LastChange</name>"
                        + "<dataType>string</dataType></stateVariable></serviceStateTable>",
                "RenderingControl:" + actions("GetVolume(InstanceID,Channel|CurrentVolume);"
                        + "SetVolume(InstanceID,Channel,DesiredVolume|);GetMute(InstanceID,Channel|CurrentMute);"
                        + "SetMute(InstanceID,Channel,DesiredMute|)")
                        + "<serviceStateTable><stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType>"
                        + "<allowedValueRange><minimum>0</minimum><maximum>10</maximum><step>10</step></allowedValueRange>"
                        + "</stateVariable></serviceStateTable>",
                "ConnectionManager:" + actions("GetProtocolInfo(|Source,Sink)") + "<serviceStateTable/>");
    }

    /** Registers a playable media URI and its duration. */
    public synchronized void addMedia(String mediaUri, long seconds) {
        media.put(mediaUri, seconds);
    }

    /** The CurrentURIMetaData last set (DIDL-Lite). */
    public synchronized String getMetaData() {
        return metaData;
    }

    private long position() {
        long pos = positionMs + (state.equals("PLAYING") ? System.currentTimeMillis() - playingSince : 0);
        if (state.equals("PLAYING") && pos >= media.get(uri) * 1000) {
            positionMs = 0;
            setState("STOPPED");
            return 0;
        }
        return pos;
    }

    private void setState(String newState) {
        state = newState;
        device.getService("urn:schemas-upnp-org:service:AVTransport:1").getStateVariable("LastChange").setValue(
                "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\""
                        + newState + "\"/></InstanceID></Event>");
    }

    private static boolean fail(Action action, int code, String description) {
        action.setStatus(code, description);
        return false;
    }

    @Override
    protected synchronized boolean answer(Action a) {
        String name = a.getName();
        long pos = uri.length() > 0 ? position() : 0;
        if (name.equals("SetAVTransportURI")) {
            String newUri = a.getArgumentValue("CurrentURI");
            if (!media.containsKey(newUri)) {
                return fail(a, 716, "Resource not found");
            }
            uri = newUri;
            metaData = a.getArgumentValue("CurrentURIMetaData");
            positionMs = 0;
            setState("STOPPED");
        } else if (name.equals("GetPositionInfo")) {
            a.setArgumentValue("Track", uri.length() > 0 ? "1" : "0");
            a.setArgumentValue("TrackDuration", hms(uri.length() > 0 ? media.get(uri) : 0));
            a.setArgumentValue("TrackMetaData", metaData);
            a.setArgumentValue("TrackURI", uri);
            a.setArgumentValue("RelTime", hms(pos / 1000));
            a.setArgumentValue("AbsTime", hms(pos / 1000));
        } else if (name.equals("GetTransportInfo")) {
            a.setArgumentValue("CurrentTransportState", state);
            a.setArgumentValue("CurrentTransportStatus", "OK");
            a.setArgumentValue("CurrentSpeed", "1");
        } else if (name.equals("GetVolume")) {
            a.setArgumentValue("CurrentVolume", volume);
        } else if (name.equals("SetVolume")) {
            int desired = Integer.parseInt(a.getArgumentValue("DesiredVolume"));
            if (desired < 0 || desired > 10) {
                return fail(a, 402, "Invalid Args");
            }
            volume = desired;
        } else if (name.equals("GetMute")) {
            a.setArgumentValue("CurrentMute", mute ? "1" : "0");
        } else if (name.equals("SetMute")) {
            String desired = a.getArgumentValue("DesiredMute");
            mute = desired.equals("1") || desired.equalsIgnoreCase("true");
        } else if (name.equals("GetProtocolInfo")) {
            a.setArgumentValue("Source", "");
            a.setArgumentValue("Sink", SINK);
        } else if (uri.length() == 0) {
            return fail(a, 701, "Transition not available");
        } else if (name.equals("Play")) {
            positionMs = pos;
            playingSince = System.currentTimeMillis();
            setState("PLAYING");
        } else if (name.equals("Pause")) {
            if (!state.equals("PLAYING")) {
                return fail(a, 701, "Transition not available");
            }
            positionMs = pos;
            setState("PAUSED_PLAYBACK");
        } else if (name.equals("Stop")) {
            positionMs = 0;
            setState("STOPPED");
        } else if (name.equals("Seek")) {
            if (!"REL_TIME".equals(a.getArgumentValue("Unit"))) {
                return fail(a, 710, "Seek mode not supported");
            }
            long target = seconds(a.getArgumentValue("Target"));
            if (target > media.get(uri)) {
                return fail(a, 711, "Illegal seek target");
            }
            positionMs = target * 1000;
            playingSince = System.currentTimeMillis();
        } else {
            return fail(a, 401, "Invalid Action");
        }
        return true;
    }
}
