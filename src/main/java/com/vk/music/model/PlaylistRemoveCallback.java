/*
 * Handles the reply to the AudioRemoveFromPlaylist request sent by
 * PlayerHelperImpl.queueFromPlaylist. On success or error it first frees the track-playlist key in
 * owner.playlistRemoveRequests so the same pair can be requested again. It then posts
 * NotifyPlaylistRemoved with the reply, or logs the error and posts NotifyPlaylistRemoveError.
 */
package com.vk.music.model;

import com.vk.music.dto.Playlist;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.audio.AudioRemoveFromPlaylist;
import sova.x.audio.MusicTrack;
import sova.app.utils.L;

final class PlaylistRemoveCallback implements ResultListener {

    final PlayerHelperImpl owner;
    final MusicTrack track;
    final Playlist playlist;

    PlaylistRemoveCallback(PlayerHelperImpl self, MusicTrack musicTrack, Playlist playlist) {
        owner = self;
        track = musicTrack;
        this.playlist = playlist;
    }

    @Override
    public final void onResult(Object result) {
        final AudioRemoveFromPlaylist.Result response = (AudioRemoveFromPlaylist.Result) result;

        owner.playlistRemoveRequests.remove(PlayerHelperImpl.playlistKey(track, playlist));
        owner.notifyObservers(new NotifyPlaylistRemoved(this, response));
    }

    @Override
    public final void onError(ApiRequest2.ApiError apiError) {
        owner.playlistRemoveRequests.remove(PlayerHelperImpl.playlistKey(track, playlist));

        L.d("vk", apiError.toString());

        owner.notifyObservers(new NotifyPlaylistRemoveError(this, apiError));
    }
}
