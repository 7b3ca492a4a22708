package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * audio.delete: removes a track from its owner's music (audio.restore can bring it back).
 */
public final class AudioDelete extends ApiRequest2<Integer> {

    public AudioDelete(MusicTrack track) {
        super("audio.delete");
        param("owner_id", track.ownerId);
        param("audio_id", track.id);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return response.getInt("response");
    }
}
