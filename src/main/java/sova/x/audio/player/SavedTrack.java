package sova.x.audio.player;

import android.support.annotation.NonNull;

import sova.x.audio.MusicTrack;

/**
 * A track the user saved on the device (the "saved tracks" playlist), with the time it was saved.
 */
public class SavedTrack extends MusicTrack {

    public final long savedTime;

    public SavedTrack(@NonNull MusicTrack track, long savedTime) {
        super(track);
        this.savedTime = savedTime;
    }
}
