/*
 * Positive-button handler for the remove-track confirmation dialog built in
 * PlaylistView.Listener.handle. It keeps the chosen track and, on confirm, reaches the
 * PlaylistView through its Listener to call queueFromPlaylist with that track and the current
 * playlist.
 */
package com.vk.music.view;

import android.content.DialogInterface;

import sova.x.audio.MusicTrack;

final class RemoveTrackConfirmListener implements DialogInterface.OnClickListener {
    final PlaylistView.Listener listener;
    final MusicTrack track;

    RemoveTrackConfirmListener(PlaylistView.Listener listener, MusicTrack track) {
        this.listener = listener;
        this.track = track;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlaylistView playlistView = listener.getPlaylistView();
        playlistView.playlistModel.getTrackActions().queueFromPlaylist(track, playlistView.playlistModel.getPlaylist());
    }

}
