package sova.x.api.friends;

import android.text.TextUtils;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * friends.add: sends a friend request (or accepts one); the result is the API's status (1 sent, 2 accepted, 4 sent again).
 */
public class FriendsAdd extends ApiRequest2<Integer> {

    public FriendsAdd(int uid, String text) {
        super("friends.add");
        param("user_id", uid);
        if (!TextUtils.isEmpty(text)) {
            param("text", text);
        }
    }

    /** The screen the request came from, for the statistics. */
    public FriendsAdd setRef(String ref) {
        if (!TextUtils.isEmpty(ref)) {
            param("ref", ref);
        }
        return this;
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        return response.getInt("response");
    }
}
