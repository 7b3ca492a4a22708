/*
 * Builds the attach-music footer view that PlaylistView shows in attachFooterAdapter, inflating it
 * with the view's own inflater and wiring its button to an AttachMusicClickListener.
 */
package com.vk.music.view;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;
import sova.x.functions.ViewFactory;

final class AttachMusicFooterHolder implements ViewFactory {

    @NonNull
    final PlaylistView playlistView;

    AttachMusicFooterHolder(@NonNull PlaylistView playlistView) {
        this.playlistView = playlistView;
    }

    @Override
    public Object create(Object viewGroup) {
        ViewGroup parent = (ViewGroup) viewGroup;

        // False keeps the view unattached, so parent only supplies layout parameters for the view
        // returned below.
        View footerView = playlistView.inflater.inflate(R.layout.music_footer_playlist_attach_music, parent, false);

        footerView.findViewById(R.id.music_playlist_attach_music_button).setOnClickListener(new AttachMusicClickListener(this));

        return footerView;
    }

}
