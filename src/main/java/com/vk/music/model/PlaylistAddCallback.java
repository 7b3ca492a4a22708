/*
 * Handles the reply to the AudioAddToPlaylist request sent by PlayerHelperImpl.playFromPlaylist.
 * On success or error it first frees the track-playlist key in owner.playlistAddRequests so the
 * same pair can be requested again. It then posts NotifyPlaylistAdded with the reply, or logs the
 * error and posts NotifyPlaylistAddError.
 */
package com.vk.music.model;

import com.vk.music.dto.Playlist;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.audio.AudioAddToPlaylist;
import sova.x.audio.MusicTrack;
import sova.app.utils.L;

final class PlaylistAddCallback implements ResultListener {

    final PlayerHelperImpl owner;
    final MusicTrack track;
    final Playlist playlist;

    PlaylistAddCallback(PlayerHelperImpl self, MusicTrack musicTrack, Playlist playlist) {
        owner = self;
        track = musicTrack;
        this.playlist = playlist;
    }

    @Override
    public final void onResult(Object result) {
        final AudioAddToPlaylist.Result response = (AudioAddToPlaylist.Result) result;

        owner.playlistAddRequests.remove(PlayerHelperImpl.playlistKey(track, playlist));
        owner.notifyObservers(new NotifyPlaylistAdded(this, response));
    }

    @Override
    public final void onError(ApiRequest2.ApiError apiError) {
        owner.playlistAddRequests.remove(PlayerHelperImpl.playlistKey(track, playlist));

        L.d("vk", apiError.toString());

        owner.notifyObservers(new NotifyPlaylistAddError(this, apiError));
    }
}
