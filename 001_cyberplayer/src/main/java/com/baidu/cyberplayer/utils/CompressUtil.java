package com.baidu.cyberplayer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/** Gzip of the UTF-8 text, for the statistics upload. */
public final class CompressUtil {

    private CompressUtil() {
    }

    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(text.getBytes("UTF-8"));
        // Closing finishes the deflate stream and writes the gzip trailer. Bytes taken before this
        // would be an incomplete archive.
        gzip.close();
        return out.toByteArray();
    }
}
