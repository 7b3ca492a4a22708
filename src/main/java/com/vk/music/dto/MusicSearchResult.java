package com.vk.music.dto;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import sova.x.audio.MusicTrack;

/**
 * A music search's tracks: those of the user's own music and those of the global search.
 */
public final class MusicSearchResult {
    private final ArrayList<MusicTrack> tracks;
    private final ArrayList<MusicTrack> globalTracks;

    public MusicSearchResult(@NonNull ArrayList<MusicTrack> tracks, @NonNull ArrayList<MusicTrack> globalTracks) {
        this.tracks = tracks;
        this.globalTracks = globalTracks;
    }

    @NonNull
    public ArrayList<MusicTrack> getTracks() {
        return tracks;
    }

    @NonNull
    public ArrayList<MusicTrack> getGlobalTracks() {
        return globalTracks;
    }

    public boolean isEmpty() {
        return tracks.isEmpty() && globalTracks.isEmpty();
    }
}
