/*
 * Handles the reply to the AudioDelete request sent by PlayerHelperImpl.queueFromPlaylist. Either
 * way it first frees the track id in owner.removeRequests. On success it flags the track removed,
 * tells AudioFacade the track's id and posts NotifyTrackRemoved. On error it logs the error and
 * posts NotifyRemoveError.
 */
package com.vk.music.model;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.app.utils.L;

final class RemoveCallback implements ResultListener {

    final PlayerHelperImpl owner;
    final MusicTrack track;

    RemoveCallback(PlayerHelperImpl self, MusicTrack musicTrack) {
        owner = self;
        track = musicTrack;
    }

    @Override
    public final void onError(ApiRequest2.ApiError apiError) {
        owner.removeRequests.remove(track.getId());

        L.d("vk", apiError.toString());

        owner.notifyObservers(new NotifyRemoveError(this, apiError));
    }

    @Override
    public final void onResult(Object integer) {
        owner.removeRequests.remove(track.getId());
        track.removed = true;
        AudioFacade.onTrackRemoved(track.getId());
        owner.notifyObservers(new NotifyTrackRemoved(this));
    }
}
