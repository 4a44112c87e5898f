/*
 * Static helpers that parse URL strings with java.net.URL and fall back to defaults when parsing
 * fails: an empty host, port 80, or an empty server URL. getPath also accepts plain paths, and
 * getServerUrl joins one URL's scheme, host and port with another's path and query.
 */
package com.baidu.cyberplayer.utils;

import java.net.URL;

public class UrlUtils {

    /**
     * Any string java.net.URL accepts counts as valid, which needs a protocol it knows; a bare
     * path such as "/a/b" is invalid.
     */
    public static final boolean isValidUrl (String url) {
        try {
            new URL (url);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static final String getHost (String url) {
        try {
            return new URL (url).getHost();
        } catch (Exception e) {
        }
        return "";
    }

    public static final int getPort (String url) {
        try {
            int port = new URL (url).getPort();
            return port > 0 ? port : 80;
        } catch (Exception e) {
        }
        return 80;
    }

    public static final String buildUrl (String host, int port) {
        return  "http://" + host + ":" + port;
    }

    public static final String getPath (String url, boolean addQueryString) {
        String path = url;
        if (!isValidUrl (url)) {
            if (0 < url.length() && (url.charAt (0) != '/'))
                path = "/" + path;
        } else {
            try {
                URL o = new URL (url);
                path = o.getPath();
                if (addQueryString) {
                    String query = o.getQuery();
                    if (query != null && !query.equals (""))
                        path += "?" + query;
                }
                if (path.endsWith ("/"))
                    path = path.substring (0, path.length() - 1);
            } catch (Exception o){
            }
        }
        return path;
    }

    /**
    *   Returns the path of the given URL together with its query.
    */
    public static final String getPathWithQuery(String url) {
        return getPath (url, true);
    }

    /**
    *   Combines protocol, host and port of the first URL with the path and query of the second.
    */
    public static final String getServerUrl (String serverAndProxy, String url) {
        try {
            URL o = new URL (serverAndProxy);
            // Without an explicit port (getPort gives -1) the protocol's default port is used.
            return o.getProtocol() + "://" + o.getHost() + ":" + (o.getPort() > 0 ? o.getPort() : o.getDefaultPort()) + getPathWithQuery (url);
        } catch (Exception o) {
        }
        return "";
    }

    /**
     * 512 * 1024 = 524288 bytes, shared by every caller of getBufferSize.
     */
    private static int bufferSize = 512 * 1024;

    public static final int getBufferSize() {
        return bufferSize;
    }

}
