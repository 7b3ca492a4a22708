/*
 * Built by PlaylistAddCallback.onResult with the AudioAddToPlaylist reply. For each observer it
 * calls onPlaylistLoaded with the playlist taken from that reply, on the main thread through
 * notifyObservers.
 */
package com.vk.music.model;

import sova.x.api.audio.AudioAddToPlaylist;

final class NotifyPlaylistAdded implements ObservableModel.Notifier {

    final PlaylistAddCallback owner;
    final AudioAddToPlaylist.Result response;

    NotifyPlaylistAdded(PlaylistAddCallback playlistAddCallback, AudioAddToPlaylist.Result result) {
        owner = playlistAddCallback;
        response = result;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onPlaylistLoaded(response.playlist);
    }

}
