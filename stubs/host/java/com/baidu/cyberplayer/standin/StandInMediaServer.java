package com.baidu.cyberplayer.standin;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Action;

/**
 * Stand-in (host side, not product code): a DLNA media server on loopback whose ContentDirectory
 * holds the folders and files the host adds. Browse answers BrowseMetadata and BrowseDirectChildren
 * (with StartingIndex and RequestedCount) in DIDL-Lite; a file may carry a subtitle as a second res.
 */
public final class StandInMediaServer extends UpnpStandIn {
    // id, parentId, title, url ("" for a folder), mime, size, subtitle url
    private final List<String[]> objects = new ArrayList<String[]>();

    public StandInMediaServer(String name, String udn, int port) {
        super("MediaServer", name, udn, port, "ContentDirectory:" + actions(
                "Browse(ObjectID,BrowseFlag,Filter,StartingIndex,RequestedCount,SortCriteria|Result,NumberReturned,TotalMatches,UpdateID);"
                        + "GetSystemUpdateID(|Id)") + "<serviceStateTable/>");
        objects.add(new String[] { "0", "-1", "Root", "", "", "", "" });
    }

    public synchronized void addFolder(String id, String parentId, String title) {
        objects.add(new String[] { id, parentId, title, "", "", "", "" });
    }

    public synchronized void addFile(String id, String parentId, String title, String url, String mime, long size,
            String subtitleUrl) {
        objects.add(new String[] { id, parentId, title, url, mime, Long.toString(size), subtitleUrl });
    }

    private String[] find(String id) {
        for (String[] o : objects) {
            if (o[0].equals(id)) {
                return o;
            }
        }
        return null;
    }

    private int childCount(String id) {
        int n = 0;
        for (String[] o : objects) {
            n += o[1].equals(id) ? 1 : 0;
        }
        return n;
    }

    private String didl(String[] o) {
        StringBuilder s = new StringBuilder();
        boolean folder = o[3].length() == 0;
        s.append(folder ? "<container" : "<item").append(" id=\"").append(o[0]).append("\" parentID=\"").append(o[1])
                .append("\" restricted=\"1\"");
        if (folder) {
            s.append(" childCount=\"").append(childCount(o[0])).append("\" searchable=\"1\"");
        }
        s.append("><dc:title>").append(escape(o[2])).append("</dc:title><upnp:class>")
                .append(folder ? "object.container.storageFolder" : "object.item.videoItem").append("</upnp:class>");
        if (!folder) {
            s.append("<dc:date>2014-01-01</dc:date><res protocolInfo=\"http-get:*:").append(o[4]).append(":*\" size=\"")
                    .append(o[5]).append("\">").append(escape(o[3])).append("</res>");
            if (o[6].length() > 0) {
                s.append("<res protocolInfo=\"http-get:*:text/plain:*\">").append(escape(o[6])).append("</res>");
            }
        }
        return s.append(folder ? "</container>" : "</item>").toString();
    }

    @Override
    protected synchronized boolean answer(Action a) {
        if (a.getName().equals("GetSystemUpdateID")) {
            a.setArgumentValue("Id", 1);
            return true;
        }
        if (!a.getName().equals("Browse")) {
            a.setStatus(401, "Invalid Action");
            return false;
        }
        String id = a.getArgumentValue("ObjectID");
        if (null == find(id)) {
            a.setStatus(701, "No such object");
            return false;
        }
        List<String[]> hits = new ArrayList<String[]>();
        if ("BrowseMetadata".equals(a.getArgumentValue("BrowseFlag"))) {
            hits.add(find(id));
        } else {
            for (String[] o : objects) {
                if (o[1].equals(id)) {
                    hits.add(o);
                }
            }
        }
        int start = Math.min(a.getArgumentIntegerValue("StartingIndex"), hits.size());
        int count = a.getArgumentIntegerValue("RequestedCount");
        int end = count <= 0 ? hits.size() : Math.min(hits.size(), start + count);
        StringBuilder result = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (int i = start; i < end; i++) {
            result.append(didl(hits.get(i)));
        }
        a.setArgumentValue("Result", result.append("</DIDL-Lite>").toString());
        a.setArgumentValue("NumberReturned", end - start);
        a.setArgumentValue("TotalMatches", hits.size());
        a.setArgumentValue("UpdateID", 1);
        return true;
    }
}
