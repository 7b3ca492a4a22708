/*
 * Loads per-owner counts through execute.videoGetTabs and copies the albums, user_videos and
 * uploaded numbers into a VideoTabs holder.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class VideoTabsRequest extends ApiRequest2 {

    public static final class VideoTabs {
        public int albums;
        public int userVideos;
        public int uploaded;
    }

    public VideoTabsRequest(int ownerId) {
        super("execute.videoGetTabs");
        param("owner_id", ownerId);
    }

    @Override
    public final Object parseResponse(JSONObject root) throws Exception {
        JSONObject resp = root.getJSONObject("response");
        VideoTabs tabs = new VideoTabs();
        // optInt gives 0 for a missing or non-numeric key, so an absent count reads as zero; only
        // a missing response object throws.
        tabs.albums = resp.optInt("albums");
        tabs.userVideos = resp.optInt("user_videos");
        tabs.uploaded = resp.optInt("uploaded");
        return tabs;
    }
}
