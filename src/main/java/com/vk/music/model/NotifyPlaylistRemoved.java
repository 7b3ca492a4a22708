/*
 * Built by PlaylistRemoveCallback.onResult. For each observer it calls onPlaylistTrackAdded with
 * the playlist from the AudioRemoveFromPlaylist reply and with the track stored in the callback
 * that created this notifier.
 */
package com.vk.music.model;

import sova.x.api.audio.AudioRemoveFromPlaylist;

final class NotifyPlaylistRemoved implements ObservableModel.Notifier {

    final PlaylistRemoveCallback owner;
    final AudioRemoveFromPlaylist.Result response;

    NotifyPlaylistRemoved(PlaylistRemoveCallback playlistRemoveCallback, AudioRemoveFromPlaylist.Result result) {
        owner = playlistRemoveCallback;
        response = result;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onPlaylistTrackAdded(response.playlist, owner.track);
    }

}
