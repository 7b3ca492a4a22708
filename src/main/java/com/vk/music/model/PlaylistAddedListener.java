/*
 * Reacts to a PlaylistAddedEvent from the event bus by replacing the matching playlist in the
 * owning PlaylistModel's list in place, then notifies that model's observers through
 * onPlaylistRemoved. It reads and writes the model's package-private playlists field directly.
 */
package com.vk.music.model;

import com.vk.music.events.Event2;
import com.vk.music.events.EventListener2;
import com.vk.music.events.PlaylistAddedEvent;

final class PlaylistAddedListener implements EventListener2 {
    final PlaylistModel model;

    PlaylistAddedListener(PlaylistModel model) {
        this.model = model;
    }

    @Override
    public final void onEvent(Event2 e) {
        final PlaylistAddedEvent pae = (PlaylistAddedEvent) e;
        // With no list loaded there is nothing to replace, so the event is ignored.
        if (model.playlists == null) return;
        // indexOf matches by Playlist.equals; an event for a playlist not in the list is dropped
        // without notifying anyone.
        int index = model.playlists.indexOf(pae.playlist);
        if (index == -1) return;
        model.playlists.set(index, pae.playlist);
        model.notifyObservers(new ObservableModel.Notifier() {
            @Override public void notifyObserver(Object listener) {
                ((PlaylistRepository.Listener) listener).onPlaylistRemoved(pae.playlist);
            }
        });
    }
}
