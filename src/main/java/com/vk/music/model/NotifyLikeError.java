/*
 * Carries the API error from a failed add or restore request in LikeCallback and passes it to each
 * observer's onPlayerStateChanged on the main thread.
 */
package com.vk.music.model;

import sova.api.ApiRequest2;

final class NotifyLikeError implements ObservableModel.Notifier {

    final LikeCallback owner;
    final ApiRequest2.ApiError error;

    NotifyLikeError(LikeCallback likeCallback, ApiRequest2.ApiError apiError) {
        owner = likeCallback;
        error = apiError;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onPlayerStateChanged(error);
    }

}
