package sova.api.video;

import java.util.Locale;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * video.save: makes a new video of ownerId for a file that is uploaded afterwards; the answer gives
 * the video's ids and the upload url. The target says where the video goes (the owner's videos, a
 * post, a message).
 */
public class VideoSave extends ApiRequest2<VideoSave.Result> {

    public enum Target {
        VIDEO,
        WALL,
        MESSAGES
    }

    public static class Result {
        public int videoId;
        public int ownerId;
        public String title;
        public String description;
        public String accessKey;
        public String uploadUrl;
    }

    public VideoSave(String name, String description, Target target, int ownerId) {
        super("video.save");
        param("name", name);
        param("description", description);
        param("target", target.name().toLowerCase(Locale.ROOT));
        // Negative owner ids refer to communities
        if (ownerId < 0) param("group_id", -ownerId);
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        Result res = new Result();
        res.videoId = r.getInt("video_id");
        res.ownerId = r.getInt("owner_id");
        res.title = r.optString("title", "");
        res.description = r.optString("description", "");
        res.accessKey = r.optString("access_key", "");
        res.uploadUrl = r.getString("upload_url");
        return res;
    }
}
