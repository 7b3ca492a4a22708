package sova.x.audio.player;

import android.support.annotation.NonNull;

import java.util.UUID;

import sova.x.audio.MusicTrack;

/**
 * A track in the player's queue. The same track may stand in the queue twice, so each entry has its
 * own trackId (removeFromQueue/playById name entries by it).
 */
public final class PlayerTrack extends MusicTrack {
    public final String trackId;

    public PlayerTrack(@NonNull MusicTrack track) {
        super(track);
        this.trackId = UUID.randomUUID().toString();
    }
}
