/*
 * Sent after a follow-up page is appended: each listener gets onTracksLoaded with the model and
 * only that page, already split into the user's tracks and others, not the whole accumulated list.
 */
package com.vk.music.model;

import java.util.List;

final class NotifyTracksSplit implements ObservableModel.Notifier<MusicBlockModel.MusicBlockListener> {
    final TrackLoadCallback callback;
    final List localTracks, globalTracks;

    NotifyTracksSplit(TrackLoadCallback callback, List localTracks, List globalTracks) {
        this.callback = callback;
        this.localTracks = localTracks;
        this.globalTracks = globalTracks;
    }

    @Override
    public final void notifyObserver(MusicBlockModel.MusicBlockListener l) {
        l.onTracksLoaded(callback.model, localTracks, globalTracks);
    }
}
