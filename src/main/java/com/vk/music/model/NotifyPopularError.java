/*
 * Notifier that PopularCallback builds when a popular-queries request fails, holding that callback
 * and the returned error for each SearchHintsListener it is applied to.
 */
package com.vk.music.model;

import sova.api.ApiRequest2.ApiError;

final class NotifyPopularError implements ObservableModel.Notifier<SearchHintsModel.SearchHintsListener> {
    final PopularCallback callback;
    final ApiError error;

    NotifyPopularError(PopularCallback callback, ApiError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void notifyObserver(SearchHintsModel.SearchHintsListener l) {
        error.toString();
    }
}
