package com.baidu.cyberplayer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET used by BVideoView's access key check.
 */
public class HttpUtil {

    /**
     * @return the response body as UTF-8 text, or null when the server does not answer 200
     */
    public static String httpGet(String strUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return CodecUtil.readString(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
