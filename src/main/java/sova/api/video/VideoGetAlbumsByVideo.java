/*
 * Calls execute.getVideoAlbumsByVideo for a target user, a video given by owner and id, and a
 * count/offset window. It maps the answer's "response" into a Result holding the count, the page's
 * albums and the ids under "album_ids". Absent arrays leave those lists empty.
 */
package sova.api.video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.data.PrivacySetting;

/**
 * A page of the target user's video albums, with the ids of those that hold the given video
 * (execute.getVideoAlbumsByVideo, the read side of execute.setVideoAlbums).
 */
public final class VideoGetAlbumsByVideo extends ApiRequest2<VideoGetAlbumsByVideo.Result> {

    public VideoGetAlbumsByVideo(int targetId, int ownerId, int videoId, int count, int offset) {
        super("execute.getVideoAlbumsByVideo");
        param("target_id", targetId);
        param("owner_id", ownerId);
        param("video_id", videoId);
        param("count", count);
        param("offset", offset);
    }

    @Override
    public Object parseResponse(JSONObject root) throws Exception {
        JSONObject response = root.getJSONObject("response");
        Result result = new Result();
        // optInt leaves count at 0 when the answer has no number under "count".
        result.count = response.optInt("count");
        JSONArray items = response.optJSONArray("items");
        // For example, an answer with 3 items and no "album_ids" gives 3 albums and an empty
        // albumIds.
        for (int i = 0; items != null && i < items.length(); i++) {
            result.albums.add(new Album(items.getJSONObject(i)));
        }
        JSONArray ids = response.optJSONArray("album_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // getInt throws when an entry is not a number, which fails the whole parse, unlike the
            // opt reads around it.
            result.albumIds.add(ids.getInt(i));
        }
        return result;
    }

    public static final class Result {
        public int count;
        public final List<Album> albums = new ArrayList<>();
        /** The albums that hold the video. */
        public final List<Integer> albumIds = new ArrayList<>();
    }

    public static final class Album {
        public final int id;
        public final String title;
        /** Who may see the album; the first rule decides. */
        public final List<PrivacySetting.PrivacyRule> privacy = new ArrayList<>();

        Album(JSONObject o) {
            id = o.optInt("id");
            title = o.optString("title");
            JSONArray rules = o.optJSONArray("privacy");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                // optString gives each entry as text, so every array entry becomes one rule, in
                // array order.
                privacy.add(new PrivacySetting.PrivacyRule(rules.optString(i), null));
            }
        }
    }
}
