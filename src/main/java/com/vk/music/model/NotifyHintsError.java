/*
 * Notifier that HintsCallback builds when a hints request fails, holding that callback and the
 * returned error for each SearchHintsListener it is applied to.
 */
package com.vk.music.model;

import sova.api.ApiRequest2.ApiError;

final class NotifyHintsError implements ObservableModel.Notifier<SearchHintsModel.SearchHintsListener> {
    final HintsCallback callback;
    final ApiError error;

    NotifyHintsError(HintsCallback callback, ApiError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void notifyObserver(SearchHintsModel.SearchHintsListener l) {
        error.toString();
    }
}
