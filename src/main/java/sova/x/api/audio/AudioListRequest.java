package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

/**
 * audio.get: the tracks of an owner, a page at a time (offset/count), optionally shuffled.
 */
public final class AudioListRequest extends ApiRequest2<VKList<MusicTrack>> {

    public AudioListRequest(int ownerId) {
        super("audio.get");
        param("owner_id", ownerId);
    }

    public AudioListRequest offset(int offset) {
        param("offset", offset);
        return this;
    }

    public AudioListRequest count(int count) {
        param("count", count);
        return this;
    }

    public AudioListRequest shuffle() {
        param("shuffle", 1);
        return this;
    }

    public AudioListRequest build() {
        return this;
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return new VKList<>(response.getJSONObject("response"), MusicTrack.jsonParser);
    }
}
