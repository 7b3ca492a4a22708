package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.VideoFile;

/** video.get of one video by owner, id and access key (a video link). */
public class VideoGetById extends ApiRequest2<VideoFile> {

    public VideoGetById(int ownerId, int videoId, String accessKey) {
        super("video.get");
        param("videos", ownerId + "_" + videoId + (accessKey != null && accessKey.length() > 0 ? "_" + accessKey : ""));
        param("extended", 1);
    }

    /** Where the link was opened from, for the server's statistics. */
    public VideoGetById setReferrer(String referrer) {
        param("ref", referrer);
        return this;
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        return new VideoFile(json.getJSONObject("response").getJSONArray("items").getJSONObject(0));
    }
}
