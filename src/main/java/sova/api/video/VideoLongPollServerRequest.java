/*
 * Asks video.getLongPollServer about a live video and returns only the url string from the reply.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class VideoLongPollServerRequest extends ApiRequest2 {

    public VideoLongPollServerRequest(int ownerId, int videoId) {
        super("video.getLongPollServer");
        param("owner_id", ownerId);
        param("video_id", videoId);
        param("extended", 1);
        param("fields", "thumb_256");
    }

    @Override
    public final Object parseResponse(JSONObject response) throws Exception {
        // Gives null when the response object has no url, but throws if the response object itself
        // is missing.
        return response.getJSONObject("response").optString("url", null);
    }
}
