package com.baidu.cyberplayer.standin;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in (host side, not product code) for the player report server
 * https://stat-server.example:8888 (POST /v1/sdk-player/user/{play,pause,seek,end} and
 * /v1/sdk-player/core/{error,crash}, gzip JSON). Keeps each report as "path JSON" in
 * {@link #reports}.
 */
public final class StatServer extends StandInServer {
    public final List<String> reports = new CopyOnWriteArrayList<String>();

    public static StatServer start() throws Exception {
        StatServer server = new StatServer();
        server.start("stat-server.example", 8888, true);
        return server;
    }

    @Override
    protected String answer(Request request) throws Exception {
        if (!request.path.matches("/v1/sdk-player/(user/(play|pause|seek|end)|core/(error|crash))")) {
            return null;
        }
        byte[] body = request.body;
        if ("gzip".equals(request.contentEncoding)) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        reports.add(request.path + " " + new String(body, "UTF-8"));
        return "{}";
    }
}
