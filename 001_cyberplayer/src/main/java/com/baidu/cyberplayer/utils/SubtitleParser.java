package com.baidu.cyberplayer.utils;

import java.util.List;

/**
 * Reads a subtitle file into its cues, ordered by time. A file that cannot be read gives an
 * empty list.
 */
public abstract class SubtitleParser {

    /**
     * AssParser keeps the cues it read before an I/O error.
     */
    public abstract List<SubtitleItem> parse(String path);
}
