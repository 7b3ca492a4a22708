package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * audio.deletePlaylist: deletes (or, for a followed one, unfollows) a playlist of the owner.
 */
public final class DeletePlaylistRequest extends ApiRequest2<Boolean> {

    public DeletePlaylistRequest(int playlistId, int ownerId) {
        super("audio.deletePlaylist");
        param("playlist_id", playlistId);
        param("owner_id", ownerId);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return response.optInt("response") == 1;
    }
}
