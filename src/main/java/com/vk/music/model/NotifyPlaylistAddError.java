/*
 * Built by PlaylistAddCallback.onError when an AudioAddToPlaylist request fails. It passes that
 * API error to each observer's onPlaybackProgress once the main-thread handler runs it.
 */
package com.vk.music.model;

import sova.api.ApiRequest2;

final class NotifyPlaylistAddError implements ObservableModel.Notifier {

    final PlaylistAddCallback owner;
    final ApiRequest2.ApiError error;

    NotifyPlaylistAddError(PlaylistAddCallback playlistAddCallback, ApiRequest2.ApiError apiError) {
        owner = playlistAddCallback;
        error = apiError;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onPlaybackProgress(error);
    }

}
