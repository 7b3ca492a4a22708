/*
 * Builds a users.get request for the given user ids and fields, and turns the response array into
 * a list of profiles, one per array item, in response order.
 */
package sova.x.live.api.requests;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.x.UserProfile;

/**
 * users.get of the given users with the given fields, in the order the server answers.
 */
public final class UsersGet extends ApiRequest2<ArrayList<UserProfile>> {

    public UsersGet(int[] uids, String[] fields) {
        super("users.get");
        // Joins the ids with commas and no trailing comma, so {1, 2, 3} gives "1,2,3" and an empty
        // array gives an empty string.
        StringBuilder ids = new StringBuilder();
        for (int uid : uids) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(uid);
        }
        param("user_ids", ids.toString());
        param("fields", TextUtils.join(",", fields));
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        ArrayList<UserProfile> users = new ArrayList<>();
        JSONArray items = json.getJSONArray("response");
        for (int i = 0; i < items.length(); i++) {
            users.add(new UserProfile(items.getJSONObject(i)));
        }
        return users;
    }
}
