/*
 * Opens an HTTP entity body through gzip decompression when the response declares gzip encoding.
 */
package com.baidu.cyberplayer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GzipHelper {

    public static InputStream openEntityStream(HttpEntity entity) throws IOException {

        InputStream is = null;
        Header encoding = entity.getContentEncoding();
        // The match is a case-insensitive substring test, so "x-gzip" also matches. In every other
        // case null is returned and the caller reads getContent itself.
        if (encoding != null && encoding.getValue().toLowerCase().indexOf("gzip") != -1) {
            is = new GZIPInputStream(entity.getContent());
        }

        return is;
    }
}
