package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * audio.add: copies a track to the current user's music; the result is the id of the copy.
 */
public final class AudioAdd extends ApiRequest2<Integer> {

    public AudioAdd(MusicTrack track) {
        super("audio.add");
        param("owner_id", track.ownerId);
        param("audio_id", track.id);
        if (track.accessKey != null) {
            param("access_key", track.accessKey);
        }
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return response.getInt("response");
    }
}
