package com.baidu.cyberplayer.utils;

import java.nio.charset.Charset;

/**
 * Turns a detected charset name into one to read the file with: "ASCII" for plain ASCII, "OTHER"
 * when nothing was detected or Java cannot decode it, else the charset's Java name.
 */
public class CharsetResolver {

    public static String resolve(String detected) {
        if (detected == null || !Charset.isSupported(detected)) {
            return "OTHER";
        }
        // Aliases map to the canonical name, so "utf8" gives "UTF-8" and "ascii" gives "US-ASCII"
        // before the check below.
        String name = Charset.forName(detected).name();
        return name.equals("US-ASCII") ? "ASCII" : name;
    }
}
