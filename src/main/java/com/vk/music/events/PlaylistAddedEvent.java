/*
 * Carries the added playlist to EventBus listeners of this class.
 */
package com.vk.music.events;

import com.vk.music.dto.Playlist;

public final class PlaylistAddedEvent implements Event2 {
    public final Playlist playlist;

    public PlaylistAddedEvent(Playlist playlist) {
        this.playlist = playlist;
    }
}
