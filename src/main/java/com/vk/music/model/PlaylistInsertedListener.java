/*
 * Handles a PlaylistInsertedEvent by putting the new playlist at the front of the owning
 * PlaylistModel's list and notifying its observers through onPlaylistUpdated.
 */
package com.vk.music.model;

import com.vk.music.events.Event2;
import com.vk.music.events.EventListener2;
import com.vk.music.events.PlaylistInsertedEvent;

final class PlaylistInsertedListener implements EventListener2 {
    final PlaylistModel model;

    PlaylistInsertedListener(PlaylistModel model) {
        this.model = model;
    }

    @Override
    public final void onEvent(Event2 e) {
        final PlaylistInsertedEvent pe = (PlaylistInsertedEvent) e;
        // Events that arrive before any list is loaded or restored are dropped.
        if (model.playlists == null) return;
        // Index 0 makes the new playlist first; offset is left as is, so the list now holds one
        // more item than the pages counted.
        model.playlists.add(0, pe.playlist);
        if (!model.canLoadMore && model.playlists.size() >= model.offset)
            model.canLoadMore = false;
        model.notifyObservers(new ObservableModel.Notifier() {
            @Override public void notifyObserver(Object listener) {
                ((PlaylistRepository.Listener) listener).onPlaylistUpdated(pe.playlist);
            }
        });
    }
}
