/*
 * Receives the answer to a search-hints request for a SearchHintsModelImpl: on success it stores
 * the list as the model's hints, on error it logs it, and in both cases it clears the pending
 * request and notifies the model's listeners.
 */
package com.vk.music.model;

import sova.api.ApiRequest2.ApiError;
import sova.api.ResultListener;
import sova.x.data.VKList;
import sova.app.utils.L;

final class HintsCallback implements ResultListener {
    final SearchHintsModelImpl model;

    HintsCallback(SearchHintsModelImpl model) {
        this.model = model;
    }

    @Override
    public final void onResult(Object result) {
        final VKList<String> list = (VKList<String>) result;

        model.hintsRequest = null;
        model.hints = list;

        model.notifyObservers(new NotifyHintsLoaded(this));
    }

    @Override
    public final void onError(ApiError error) {
        model.hintsRequest = null;
        L.d("vk", error.toString());

        model.notifyObservers(new NotifyHintsError(this, error));
    }
}
