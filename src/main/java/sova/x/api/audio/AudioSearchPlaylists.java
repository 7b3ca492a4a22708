/*
 * The constructor sends the query and the paging values. parse() wraps the "response" object into
 * a VKList whose items are built with Playlist::new.
 */
package sova.x.api.audio;

import org.json.JSONObject;

import com.vk.music.dto.Playlist;

import sova.api.ApiRequest2;
import sova.x.data.VKList;

/**
 * audio.searchPlaylists: playlists matching the query, a page at a time.
 */
public final class AudioSearchPlaylists extends ApiRequest2<VKList<Playlist>> {

    public AudioSearchPlaylists(String query, int offset, int count) {
        super("audio.searchPlaylists");
        param("q", query);
        param("offset", offset);
        param("count", count);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        // The page's items and total come from VKList's own reading of the response object.
        return new VKList<>(response.getJSONObject("response"), Playlist::new);
    }
}
