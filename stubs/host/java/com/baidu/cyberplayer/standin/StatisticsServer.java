package com.baidu.cyberplayer.standin;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in (host side, not product code) for the statistics server http://statistics.example
 * (POST /mediasdk/video?method=androidlog, form field "records"). Needs an "ak"; unpacks each
 * upload (Base64 of gzip whose two magic bytes the client replaced) into {@link #payloads}, and
 * answers with the settings the host gives it in {@link #settings}.
 */
public final class StatisticsServer extends StandInServer {
    public final List<String> payloads = new CopyOnWriteArrayList<String>();
    public volatile String settings = "{\"master\":\"1\",\"sub\":{\"01\":\"1\",\"02\":\"1\",\"03\":\"1\"}}";

    public static StatisticsServer start() throws Exception {
        StatisticsServer server = new StatisticsServer();
        server.start("statistics.example", 80, false);
        return server;
    }

    @Override
    protected String answer(Request request) throws Exception {
        Map<String, String> q = params(request.query);
        String records = params(new String(request.body, "UTF-8")).get("records");
        if (!request.path.equals("/mediasdk/video") || !"androidlog".equals(q.get("method"))
                || q.get("ak") == null || q.get("ak").isEmpty() || records == null) {
            return null;
        }
        byte[] packed = Base64.getMimeDecoder().decode(records);
        packed[0] = (byte) 0x1f;
        packed[1] = (byte) 0x8b;
        payloads.add(new String(new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes(), "UTF-8"));
        return settings;
    }
}
