/*
 * Tells each SearchHintsListener through onPopularLoaded that the model now holds a new
 * popular-queries list.
 */
package com.vk.music.model;

final class NotifyPopularLoaded implements ObservableModel.Notifier<SearchHintsModel.SearchHintsListener> {
    final PopularCallback callback;

    NotifyPopularLoaded(PopularCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void notifyObserver(SearchHintsModel.SearchHintsListener l) {
        l.onPopularLoaded();
    }
}
