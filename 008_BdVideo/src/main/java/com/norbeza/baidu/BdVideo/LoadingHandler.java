/*
 * Shows or hides the loading spinner and its text: message 1 shows both with the loading label,
 * message 2 hides both, and other values are ignored.
 */
package com.norbeza.baidu.BdVideo;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * 处理加载状态
 */
final class LoadingHandler  extends Handler {
    LoadingHandler(OkBdbf player) {
        this.player = player;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                player.downloadProgress.setVisibility(View.VISIBLE);
                player.downloadProgressText.setText("加载中··");
                player.downloadProgressText.setVisibility(View.VISIBLE);
                break;
            case 2:
                player.downloadProgress.setVisibility(View.GONE);
                player.downloadProgressText.setVisibility(View.GONE);
                // The text is reset on hide so the next show starts from the label, not from a
                // leftover percentage written by LoadingProgressHandler.
                player.downloadProgressText.setText("加载中··");
                break;
        }
    }

    private final OkBdbf player;
}
