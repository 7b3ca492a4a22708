/*
 * Tells each SearchHintsListener through onHintsLoaded that the model now holds a new hints list.
 */
package com.vk.music.model;

final class NotifyHintsLoaded implements ObservableModel.Notifier<SearchHintsModel.SearchHintsListener> {
    final HintsCallback callback;

    NotifyHintsLoaded(HintsCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void notifyObserver(SearchHintsModel.SearchHintsListener l) {
        l.onHintsLoaded();
    }
}
