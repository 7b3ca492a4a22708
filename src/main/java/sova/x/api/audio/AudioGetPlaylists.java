/*
 * Sends the owner and paging values, then wraps the answer's "response" object in a VKList, whose
 * items are each built by Playlist's JSON constructor.
 */
package sova.x.api.audio;

import com.vk.music.dto.Playlist;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.VKList;

/**
 * audio.getPlaylists: an owner's playlists (own and followed), a page at a time.
 */
public final class AudioGetPlaylists extends ApiRequest2<VKList<Playlist>> {

    public AudioGetPlaylists(int ownerId, int offset, int count) {
        super("audio.getPlaylists");
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", count);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return new VKList<>(response.getJSONObject("response"), Playlist::new);
    }
}
