/*
 * Handles the reply to the AudioAdd or AudioRestore request that PlayerHelperImpl.playFromPlaylist
 * sends when no playlist is given. Either way it first frees the track id in owner.likeRequests so
 * a new request can be sent. On success it clears track.removed, calls setIds with the current
 * user's id and the Integer reply, and posts NotifyTrackLiked. On error it logs the error and
 * posts NotifyLikeError.
 */
package com.vk.music.model;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.audio.MusicTrack;
import sova.x.auth.AuthSession;
import sova.app.utils.L;

final class LikeCallback implements ResultListener {

    final PlayerHelperImpl owner;
    final MusicTrack track;

    LikeCallback(PlayerHelperImpl self, MusicTrack musicTrack) {
        owner = self;
        track = musicTrack;
    }

    @Override
    public final void onResult(Object result) {
        final Integer response = (Integer) result;

        owner.likeRequests.remove(track.getId());
        track.removed = false;
        track.setIds(AuthSession.getCurrent().getUserId(), response.intValue());
        owner.notifyObservers(new NotifyTrackLiked(this));
    }

    @Override
    public final void onError(ApiRequest2.ApiError apiError) {
        owner.likeRequests.remove(track.getId());

        L.d("vk", apiError.toString());

        owner.notifyObservers(new NotifyLikeError(this, apiError));
    }
}
