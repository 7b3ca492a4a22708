/*
 * Asks the execute.isVideoAdded server procedure whether a video is added for a target, and
 * returns the answer as a Boolean.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class IsVideoAddedRequest extends ApiRequest2 {
    public IsVideoAddedRequest(int targetId, int ownerId, int videoId) {
        super("execute.isVideoAdded");
        param("target_id", targetId);
        param("owner_id", ownerId);
        param("video_id", videoId);
        param("func_v", 2);
    }

    @Override
    public final Object parseResponse(JSONObject root) throws Exception {
        // A missing or non-numeric response reads as 0 and gives false; only a positive value
        // gives true.
        return root.optInt("response", 0) > 0;
    }
}
