/*
 * Bundles two playlist lists that the constructor keeps without copying, so later changes to the
 * caller's lists show through the getters; isEmpty is true only when both are empty.
 */
package com.vk.music.dto;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * A playlist search's playlists: the user's own and those of the global search.
 */
public final class PlaylistSearchResult {
    private final ArrayList<Playlist> playlists;
    private final ArrayList<Playlist> globalPlaylists;

    /**
     * Both lists must be non-null, since isEmpty calls isEmpty on each.
     */
    public PlaylistSearchResult(@NonNull ArrayList<Playlist> playlists, @NonNull ArrayList<Playlist> globalPlaylists) {
        this.playlists = playlists;
        this.globalPlaylists = globalPlaylists;
    }

    @NonNull
    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    @NonNull
    public ArrayList<Playlist> getGlobalPlaylists() {
        return globalPlaylists;
    }

    public boolean isEmpty() {
        return playlists.isEmpty() && globalPlaylists.isEmpty();
    }
}
