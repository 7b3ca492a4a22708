package sova.x.api.audio;

import com.vk.music.dto.PlaylistLink;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * audio.followPlaylist: adds another owner's playlist to the user's music; the result links the copy.
 */
public final class FollowPlaylistRequest extends ApiRequest2<PlaylistLink> {

    public FollowPlaylistRequest(int playlistId, int ownerId, String accessKey) {
        super("audio.followPlaylist");
        param("playlist_id", playlistId);
        param("owner_id", ownerId);
        if (accessKey != null) {
            param("access_key", accessKey);
        }
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return new PlaylistLink(response.getJSONObject("response"));
    }
}
