package sova.x.api.audio;

import com.vk.music.dto.Playlist;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

/**
 * audio.get: the tracks of an owner (or of one of its playlists), a page at a time (offset/count), optionally shuffled.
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

    /** The tracks of one of the owner's playlists (with its access key when it has one). */
    public AudioListRequest playlist(Playlist playlist) {
        param("playlist_id", playlist.id);
        if (playlist.accessKey != null) {
            param("access_key", playlist.accessKey);
        }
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
