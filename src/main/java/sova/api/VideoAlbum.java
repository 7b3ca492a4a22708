package sova.api;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.ResponseParser;

/**
 * A video album of an owner (video.getAlbums with extended=1): its id, title and number of videos.
 */
public class VideoAlbum {
    public int id;
    public int ownerId;
    public String title;
    public int count;

    public VideoAlbum(JSONObject o) {
        id = o.optInt("id");
        ownerId = o.optInt("owner_id");
        title = o.optString("title");
        count = o.optInt("count");
    }

    public static final ResponseParser<VideoAlbum> parser = new ResponseParser<VideoAlbum>() {
        @Override
        public VideoAlbum parse(JSONObject json) throws JSONException {
            return new VideoAlbum(json);
        }
    };
}
