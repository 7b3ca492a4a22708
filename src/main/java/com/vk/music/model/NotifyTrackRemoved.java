/*
 * Posted by RemoveCallback after a successful delete; it gives each observer the deleted track
 * through onTrackStarted.
 */
package com.vk.music.model;

final class NotifyTrackRemoved implements ObservableModel.Notifier {

    final RemoveCallback owner;

    NotifyTrackRemoved(RemoveCallback removeCallback) {
        owner = removeCallback;
    }

    @Override
    public final void notifyObserver(Object playerListener) {
        ((PlayerController.PlayerListener) playerListener).onTrackStarted(owner.track);
    }

}
