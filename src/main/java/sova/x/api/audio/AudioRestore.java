package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * audio.restore: brings back a track the user deleted; the result is the track's id.
 */
public final class AudioRestore extends ApiRequest2<Integer> {

    public AudioRestore(MusicTrack track) {
        super("audio.restore");
        param("owner_id", track.ownerId);
        param("audio_id", track.id);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return response.getJSONObject("response").getInt("id");
    }
}
