/*
 * Carries the inserted playlist to EventBus listeners of this class.
 */
package com.vk.music.events;

import com.vk.music.dto.Playlist;

public final class PlaylistInsertedEvent implements Event2 {
    public final Playlist playlist;

    public PlaylistInsertedEvent(Playlist playlist) {
        this.playlist = playlist;
    }
}
