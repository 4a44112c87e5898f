package com.baidu.cyberplayer.standin;

/**
 * Stand-in (host side, not product code) for the view's access key check
 * https://drm.media.baidubce.com/v1/playerAuth. A licence check: it always refuses (403 with an
 * error code), so no key is ever accepted.
 */
public final class AkCheckServer extends StandInServer {

    public static AkCheckServer start() throws Exception {
        AkCheckServer server = new AkCheckServer();
        server.start("drm.media.baidubce.com", 443, true);
        return server;
    }

    @Override
    protected String answer(Request request) {
        return null;
    }
}
