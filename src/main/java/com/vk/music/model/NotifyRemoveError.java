/*
 * Carries the API error of a failed AudioDelete request from RemoveCallback.onError and passes it
 * to each observer's onPlaybackError on the main thread.
 */
package com.vk.music.model;

import sova.api.ApiRequest2;

final class NotifyRemoveError implements ObservableModel.Notifier {

    final RemoveCallback owner;
    final ApiRequest2.ApiError error;

    NotifyRemoveError(RemoveCallback removeCallback, ApiRequest2.ApiError apiError) {
        owner = removeCallback;
        error = apiError;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onPlaybackError(error);
    }

}
