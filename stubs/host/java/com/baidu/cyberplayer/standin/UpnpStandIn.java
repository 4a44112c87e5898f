package com.baidu.cyberplayer.standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;

/**
 * Stand-in (host side, not product code): base of the plain UPnP devices that the DLNA control
 * point finds, built on the served UPnP stack (org.cybergarage, upnp-stack 1.8.0), on loopback only.
 * Also holds the loopback setting that discovery needs, which the test or example that starts the
 * devices makes and undoes.
 */
public abstract class UpnpStandIn {
    private static final String SSDP_ROUTE = "239.255.255.250/32";

    protected final Device device;

    /**
     * @param services "Name:scpd-body" pairs; the body is the SCPD's actionList and serviceStateTable
     */
    protected UpnpStandIn(String deviceType, String name, String udn, int port, String... services) {
        StringBuilder list = new StringBuilder();
        for (String s : services) {
            String svc = s.substring(0, s.indexOf(':'));
            list.append("<service><serviceType>urn:schemas-upnp-org:service:").append(svc)
                    .append(":1</serviceType><serviceId>urn:upnp-org:serviceId:").append(svc)
                    .append("</serviceId><SCPDURL>/").append(svc).append("/scpd.xml</SCPDURL><controlURL>/")
                    .append(svc).append("/control</controlURL><eventSubURL>/").append(svc)
                    .append("/event</eventSubURL></service>");
        }
        String desc = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion>"
                + "<major>1</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:"
                + deviceType + ":1</deviceType><friendlyName>" + name + "</friendlyName><manufacturer>stand-in"
                + "</manufacturer><modelName>" + deviceType + " stand-in</modelName><UDN>" + udn + "</UDN><serviceList>"
                + list + "</serviceList></device></root>";
        try {
            device = new Device(new ByteArrayInputStream(desc.getBytes(StandardCharsets.UTF_8)));
            for (String s : services) {
                int i = s.indexOf(':');
                device.getService("urn:schemas-upnp-org:service:" + s.substring(0, i) + ":1").loadSCPD(
                        "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion>"
                                + "<major>1</major><minor>0</minor></specVersion>" + s.substring(i + 1) + "</scpd>");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        device.setHTTPPort(port);
        device.setActionListener(this::answer);
    }

    /** Answers one control action: output arguments set, or an error status and false. */
    protected abstract boolean answer(Action action);

    /** "Name(in1,in2|out1,out2)" entries separated by ';' as an SCPD actionList. */
    protected static String actions(String spec) {
        StringBuilder out = new StringBuilder("<actionList>");
        for (String a : spec.split(";")) {
            int p = a.indexOf('(');
            out.append("<action><name>").append(a, 0, p).append("</name><argumentList>");
            String[] dirs = a.substring(p + 1, a.length() - 1).split("\\|", -1);
            for (int d = 0; d < dirs.length; d++) {
                for (String arg : dirs[d].split(",")) {
                    if (arg.length() > 0) {
                        out.append("<argument><name>").append(arg).append("</name><direction>")
                                .append(d == 0 ? "in" : "out").append("</direction><relatedStateVariable>")
                                .append(arg.equals("DesiredVolume") || arg.equals("CurrentVolume") ? "Volume" : "A_ARG_TYPE_" + arg)
                                .append("</relatedStateVariable></argument>");
                    }
                }
            }
            out.append("</argumentList></action>");
        }
        return out.append("</actionList>").toString();
    }

    public boolean start() {
        return device.start();
    }

    /** Stops the device, which says byebye on the network. */
    public boolean stop() {
        return device.stop();
    }

    public String getUdn() {
        return device.getUDN();
    }

    public String getFriendlyName() {
        return device.getFriendlyName();
    }

    static String hms(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static long seconds(String hms) {
        String[] f = hms.split(":");
        return Long.parseLong(f[0].trim()) * 3600 + Long.parseLong(f[1]) * 60 + (long) Double.parseDouble(f[2]);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean routeAdded;

    /** Keeps UPnP on 127.0.0.1 and routes SSDP multicast through the loopback device (needs root). */
    public static void loopbackOn() throws Exception {
        HostInterface.setInterface("127.0.0.1");
        routeAdded = route("add") == 0;
    }

    /** Undoes loopbackOn (a route that was there before is left alone). */
    public static void loopbackOff() throws Exception {
        if (routeAdded) {
            route("del");
            routeAdded = false;
        }
        HostInterface.setInterface("");
    }

    private static int route(String op) throws Exception {
        return new ProcessBuilder("ip", "route", op, SSDP_ROUTE, "dev", "lo").redirectErrorStream(true).start().waitFor();
    }
}
