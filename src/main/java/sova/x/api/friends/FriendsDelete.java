package sova.x.api.friends;

import android.text.TextUtils;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * friends.delete: removes a friend, or takes back or declines a friend request; the result is 1 on success, else 0.
 */
public class FriendsDelete extends ApiRequest2<Integer> {

    public FriendsDelete(int uid) {
        super("friends.delete");
        param("user_id", uid);
    }

    /** The screen the request came from, for the statistics. */
    public FriendsDelete setRef(String ref) {
        if (!TextUtils.isEmpty(ref)) {
            param("ref", ref);
        }
        return this;
    }

    /** The track code of the item the request came from, for the statistics. */
    public FriendsDelete setTrackCode(String trackCode) {
        if (!TextUtils.isEmpty(trackCode)) {
            param("track_code", trackCode);
        }
        return this;
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        JSONObject result = response.optJSONObject("response");
        return result != null && result.optInt("success") == 1 ? 1 : 0;
    }
}
