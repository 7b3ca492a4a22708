/*
 * Reports a failed follow-up page search to each listener through onError, which receives only the
 * error and not the model.
 */
package com.vk.music.model;

import sova.api.ApiRequest2.ApiError;

final class NotifyErrorLocal implements ObservableModel.Notifier<MusicBlockModel.MusicBlockListener> {
    final TrackLoadCallback callback;
    final ApiError error;

    NotifyErrorLocal(TrackLoadCallback callback, ApiError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void notifyObserver(MusicBlockModel.MusicBlockListener l) {
        l.onError(error);
    }
}
