/*
 * Receives the answer to a popular-queries request for a SearchHintsModelImpl: on success it
 * stores the list as the model's popular queries, on error it logs it, and in both cases it clears
 * the pending request and notifies the model's listeners.
 */
package com.vk.music.model;

import sova.api.ApiRequest2.ApiError;
import sova.api.ResultListener;
import sova.x.data.VKList;
import sova.app.utils.L;

final class PopularCallback implements ResultListener {
    final SearchHintsModelImpl model;

    PopularCallback(SearchHintsModelImpl model) {
        this.model = model;
    }

    @Override
    public final void onResult(Object result) {
        final VKList<String> list = (VKList<String>) result;

        model.popularRequest = null;
        model.popularQueries = list;

        model.notifyObservers(new NotifyPopularLoaded(this));
    }

    @Override
    public final void onError(ApiError error) {
        model.popularRequest = null;
        L.d("vk", error.toString());

        model.notifyObservers(new NotifyPopularError(this, error));
    }
}
