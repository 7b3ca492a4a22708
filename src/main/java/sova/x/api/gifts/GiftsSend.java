package sova.x.api.gifts;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;

import sova.api.ApiRequest2;
import sova.x.api.models.GiftSentResponse;

/**
 * Gives the gift to the users, with a message; a private gift hides the sender's name from everyone
 * but the recipient. The answer says how many votes were taken.
 */
public class GiftsSend extends ApiRequest2<GiftSentResponse> {

    public GiftsSend(List<Integer> userIds, int giftId, String message, boolean isPrivate, String ref) {
        super("gifts.send");
        param("user_ids", TextUtils.join(",", userIds));
        param("gift_id", giftId);
        param("message", message);
        param("privacy", isPrivate ? 1 : 0);
        param("ref", ref);
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        return new GiftSentResponse(resp.getJSONObject("response"));
    }
}
