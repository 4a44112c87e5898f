package com.baidu.cyberplayer.utils;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One HTTP client per request for the licence check and the statistics upload (StatisticHttpClient
 * in the 003 part): connect and read time out after 30 seconds; shutdown() frees its connections.
 */
public class HttpClientWrapper {
    private static final int TIMEOUT_MS = 30 * 1000;

    private final DefaultHttpClient client;

    public HttpClientWrapper(Context context) {
        HttpParams params = new BasicHttpParams();
        // The connection timeout bounds opening the connection. The socket timeout bounds each
        // wait for data, not the whole request.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        client = new DefaultHttpClient(params);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void shutdown() {
        // After shutdown the client cannot run requests, so a new wrapper is needed.
        client.getConnectionManager().shutdown();
    }
}
