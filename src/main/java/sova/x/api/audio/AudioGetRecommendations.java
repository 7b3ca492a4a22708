/*
 * Sends the count and the target track and wraps the answer's "response" object in a VKList, whose
 * items are each parsed by MusicTrack.jsonParser.
 */
package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

/**
 * audio.getRecommendations: up to count tracks like the target track ("ownerId_id").
 */
public final class AudioGetRecommendations extends ApiRequest2<VKList<MusicTrack>> {

    public AudioGetRecommendations(int count, String targetAudio) {
        super("audio.getRecommendations");
        param("count", count);
        param("target_audio", targetAudio);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return new VKList<>(response.getJSONObject("response"), MusicTrack.jsonParser);
    }
}
