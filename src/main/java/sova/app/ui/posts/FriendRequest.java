package sova.app.ui.posts;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * Adding or removing a recommended source: a user (positive id) is added to or removed from the
 * friends (friends.add / friends.delete), a community (negative id) joined or left (groups.join /
 * groups.leave).
 */
public class FriendRequest {

    public static ApiRequest2<Integer> sendFriendRequest(int id, boolean add) {
        ApiRequest2<Integer> request;
        if (id > 0) {
            request = new ApiRequest2<Integer>(add ? "friends.add" : "friends.delete") {
                @Override
                public Object parseResponse(JSONObject response) throws Exception {
                    Object r = response.opt("response");
                    return r instanceof Integer ? r : 1;
                }
            };
            request.param("user_id", id);
        } else {
            request = new ApiRequest2<Integer>(add ? "groups.join" : "groups.leave") {
                @Override
                public Object parseResponse(JSONObject response) throws Exception {
                    return response.optInt("response");
                }
            };
            request.param("group_id", -id);
        }
        return request;
    }
}
