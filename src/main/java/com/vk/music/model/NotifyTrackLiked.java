/*
 * Posted after a successful add or restore; it gives each observer the callback's track through
 * onTrackChanged.
 */
package com.vk.music.model;

final class NotifyTrackLiked implements ObservableModel.Notifier {

    final LikeCallback owner;

    NotifyTrackLiked(LikeCallback likeCallback) {
        owner = likeCallback;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onTrackChanged(owner.track);
    }

}
