package com.baidu.cyberplayer.standin;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Stand-in (host side, not product code) for the licence server http://videoauth.example
 * (GET /mediasdk/video?method=sdkauth). It always refuses: a well-formed, signed answer whose
 * main grant "01" is "0". Anything else gets 403.
 */
public final class LicenceServer extends StandInServer {

    public static LicenceServer start() throws Exception {
        LicenceServer server = new LicenceServer();
        server.start("videoauth.example", 80, false);
        return server;
    }

    @Override
    protected String answer(Request request) throws Exception {
        Map<String, String> q = params(request.query);
        if (!request.path.equals("/mediasdk/video") || !"sdkauth".equals(q.get("method")) || q.get("uuid") == null) {
            return null;
        }
        long time = System.currentTimeMillis();
        // the answer's sign: MD5 of URL-encoded (time + "res_videoauth" + uuid)
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest(URLEncoder.encode(time + "res_videoauth" + q.get("uuid"), "UTF-8").getBytes("UTF-8"));
        StringBuilder sign = new StringBuilder();
        for (byte b : md5) {
            sign.append(String.format("%02x", b & 0xff));
        }
        return "{\"time\":" + time + ",\"sign\":\"" + sign + "\",\"01\":\"0\"}";
    }
}
