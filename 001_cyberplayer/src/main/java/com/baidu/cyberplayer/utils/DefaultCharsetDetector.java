package com.baidu.cyberplayer.utils;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of a sample of text bytes with juniversalchardet. Gives the detector's
 * name for it (such as "UTF-8", "GB18030" or "US-ASCII"), or null when it finds none.
 */
public class DefaultCharsetDetector {

    public String detect(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector();
        // The whole sample is passed in one call. dataEnd makes the detector settle on its best
        // guess even for a short sample.
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        return detector.getDetectedCharset();
    }
}
