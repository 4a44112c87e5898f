package com.baidu.cyberplayer.utils;

/**
 * Plays one subtitle file in step with a video: start parses it, seek follows the player, and the
 * listener receives the cue to show, or null when none is due.
 */
public interface SubtitleApi {

    interface SubtitleListener {
        void onSubtitleUpdate(SubtitleItem item);
    }

    void start(String subtitleUri);

    void seek(int position);

    void release();

    void setListener(SubtitleListener listener);
}
