/*
 * Plays the tapped playlist entry by passing the adapter position straight to playIndex, so list
 * rows must follow the player's entry order.
 */
package com.norbeza.baidu.BdVideo;

import android.view.View;
import android.widget.AdapterView;

final class PlaylistItemClickListener  implements AdapterView.OnItemClickListener {
    PlaylistItemClickListener(OkBdbf player) {
        this.player = player;
    }

    public final void onItemClick(AdapterView<?> parent,
                                  View view, int position, long id) {
        player.playIndex(position);
    }

    private final OkBdbf player;
}
