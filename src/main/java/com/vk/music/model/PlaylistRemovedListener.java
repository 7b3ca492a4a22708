/*
 * Handles a PlaylistRemovedEvent by deleting the matching playlist from the owning PlaylistModel's
 * list and notifying its observers through onPlaylistError.
 */
package com.vk.music.model;

import com.vk.music.events.Event2;
import com.vk.music.events.EventListener2;
import com.vk.music.events.PlaylistRemovedEvent;

final class PlaylistRemovedListener implements EventListener2 {
    final PlaylistModel model;

    PlaylistRemovedListener(PlaylistModel model) {
        this.model = model;
    }

    @Override
    public final void onEvent(Event2 e) {
        final PlaylistRemovedEvent pe = (PlaylistRemovedEvent) e;
        if (model.playlists == null) return;
        // remove matches by equals and returns false when nothing matched, in which case observers
        // are not told.
        if(!model.playlists.remove(pe.playlist)) return;
        model.notifyObservers(new ObservableModel.Notifier() {
            @Override public void notifyObserver(Object listener) {
                ((PlaylistRepository.Listener) listener).onPlaylistError(pe.playlist);
            }
        });
    }
}
