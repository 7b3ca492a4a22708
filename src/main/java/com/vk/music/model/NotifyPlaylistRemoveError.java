/*
 * Built by PlaylistRemoveCallback.onError when an AudioRemoveFromPlaylist request fails. It passes
 * that API error to each observer's onPlaybackStopped once the main-thread handler runs it.
 */
package com.vk.music.model;

import sova.api.ApiRequest2;

final class NotifyPlaylistRemoveError implements ObservableModel.Notifier {

    final PlaylistRemoveCallback owner;
    final ApiRequest2.ApiError error;

    NotifyPlaylistRemoveError(PlaylistRemoveCallback playlistRemoveCallback, ApiRequest2.ApiError apiError) {
        owner = playlistRemoveCallback;
        error = apiError;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onPlaybackStopped(error);
    }

}
