package com.norbeza.baidu.BdVideo;

import android.view.View;
import android.widget.AdapterView;

final class PlaylistItemClickListener  implements AdapterView.OnItemClickListener {
    PlaylistItemClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onItemClick(AdapterView<?> paramAdapterView,
                                  View paramView, int paramInt, long paramLong) {
        // The list position is used directly as the video index, so the list must follow the order
        // of urls.
        player.playIndex(paramInt);
    }

    private final OkBdbf player;
}
