/*
 * Sent by TrackLoadCallback after a first page replaces the model's tracks; each listener receives
 * onLoadStart.
 */
package com.vk.music.model;

final class NotifyLoaded implements ObservableModel.Notifier<MusicBlockModel.MusicBlockListener> {
    final TrackLoadCallback callback;

    NotifyLoaded(TrackLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void notifyObserver(MusicBlockModel.MusicBlockListener l) {
        l.onLoadStart();
    }
}
