/*
 * Reports a failed first-page search to each listener through onLoadError, passing the model the
 * failing TrackLoadCallback belongs to together with the error.
 */
package com.vk.music.model;

import sova.api.ApiRequest2.ApiError;

final class NotifyError implements ObservableModel.Notifier<MusicBlockModel.MusicBlockListener> {
    final TrackLoadCallback callback;
    final ApiError error;

    NotifyError(TrackLoadCallback callback, ApiError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void notifyObserver(MusicBlockModel.MusicBlockListener l) {
        l.onLoadError(callback.model, error);
    }
}
