/*
 * Opens Boom through BoomHelper when the saved-tracks header button is tapped, tagging the request
 * with From.CACHE and using the tapped view's context.
 */
package com.vk.music.view;

import android.view.View;

import com.vk.music.utils.BoomHelper;

final class BoomClickListener implements View.OnClickListener {
    final PlaylistView.SavedTracksHeaderHolder holder;

    BoomClickListener(PlaylistView.SavedTracksHeaderHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        BoomHelper.openBoom(v.getContext(), BoomHelper.From.CACHE);
    }

}
