/*
 * Pauses the video, posts message 3 with the current index as obj to the static screenshotHandler,
 * then finishes the activity without waiting for that message to be handled.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Message;
import android.view.View;

/**
 * 弹出视频菜单
 */
final class VideoMenuClickListener implements View.OnClickListener {
    VideoMenuClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onClick(View view) {
        player.videoView.pause();
        Message msg = new Message();
        msg.what = 3;
        msg.obj = player.currentIndex;
        OkBdbf.screenshotHandler.sendMessage(msg);
        player.finish();
    }

    private final OkBdbf player;
}
