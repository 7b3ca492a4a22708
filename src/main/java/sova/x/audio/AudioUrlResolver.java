package sova.x.audio;

import java.util.ArrayList;
import java.util.Collections;

import sova.x.api.audio.AudioGetById;

/**
 * The address of a track's audio by its full id ("ownerId_id"), asked of the API (audio.getById) on the calling
 * thread: for a player address that names the track only.
 */
public final class AudioUrlResolver {
    private AudioUrlResolver() {
    }

    public static String resolve(String mid) throws Exception {
        ArrayList<MusicTrack> tracks = new AudioGetById(Collections.singletonList(mid)).execSync();
        if (tracks == null || tracks.isEmpty()) {
            throw new IllegalStateException("no audio " + mid);
        }
        return tracks.get(0).url;
    }
}
