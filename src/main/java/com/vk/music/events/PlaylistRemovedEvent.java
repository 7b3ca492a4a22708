/*
 * Carries the removed playlist to EventBus listeners of this class.
 */
package com.vk.music.events;

import com.vk.music.dto.Playlist;

public final class PlaylistRemovedEvent implements Event2 {
    public final Playlist playlist;

    public PlaylistRemovedEvent(Playlist playlist) {
        this.playlist = playlist;
    }
}
