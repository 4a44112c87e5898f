package com.baidu.cyberplayer.utils;

/**
 * Gives the parser for a subtitle type as SubtitleManager numbers them: 0 for SRT, 1 for the
 * advanced ASS/SSA form.
 */
public class SubtitleParserFactory {

    public static final int TYPE_SRT = 0;
    public static final int TYPE_ADVANCED = 1;

    /**
     * The factory holds no state, so one instance serves all callers. Each call builds a new
     * parser.
     */
    private static final SubtitleParserFactory INSTANCE = new SubtitleParserFactory();

    public static SubtitleParserFactory getInstance() {
        return INSTANCE;
    }

    public SubtitleParser createParser(int type) {
        switch (type) {
            case TYPE_SRT:
                return new SrtParser();
            case TYPE_ADVANCED:
                return new AssParser();
            default:
                // Unknown types give null, which callers must check before parsing.
                return null;
        }
    }
}
