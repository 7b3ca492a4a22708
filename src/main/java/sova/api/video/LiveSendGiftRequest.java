/*
 * Sends a gift on a live video via video.liveSendGift, passing the caller's guid and confirm
 * values through unchanged, and wraps the reply's response object in GiftSentResponse.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.api.models.GiftSentResponse;

public final class LiveSendGiftRequest extends ApiRequest2 {

    public LiveSendGiftRequest(int videoId, int ownerId, int giftId, int guid, int confirm){
        super("video.liveSendGift");
        param("video_id",videoId);
        param("owner_id", ownerId);
        param("gift_id", giftId);
        param("guid", guid);
        param("confirm", confirm);
    }

    @Override
    public final Object parseResponse(JSONObject response) throws Exception {
        // Throws if the reply has no response object.
        return new GiftSentResponse(response.getJSONObject("response"));
    }
}
