/*
 * Builds a friends.get call for one user and turns its answer into a FriendsResponse. Each entry
 * of "items" becomes a UserProfile, and each entry of "lists" becomes a LabelHolder carrying the
 * list's id and name. ApiRequest2's execSync sends the call and hands the answer's JSON root to
 * parse.
 */
package sova.api;

import com.vk.dto.common.LabelHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.x.UserProfile;

/**
 * friends.get of one user in hints order, with the friend lists that come with the answer.
 */
public class GetFriendsRequest extends ApiRequest2<GetFriendsRequest.FriendsResponse> {

    public GetFriendsRequest(int uid) {
        super("friends.get");
        param("user_id", uid);
        param("order", "hints");
        param("fields", "photo_50,photo_100,photo_200,online,sex,bdate,first_name_gen,last_name_gen");
    }

    @Override
    public Object parse(JSONObject root) throws Exception {
        // A root without a "response" object throws here, and execSync reports that as a parse
        // error with code -2. A missing "items" or "lists" array just leaves that list empty.
        JSONObject response = root.getJSONObject("response");
        FriendsResponse result = new FriendsResponse();
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                result.friends.add(new UserProfile(items.getJSONObject(i)));
            }
        }
        JSONArray lists = response.optJSONArray("lists");
        if (lists != null) {
            for (int i = 0; i < lists.length(); i++) {
                JSONObject list = lists.getJSONObject(i);
                LabelHolder holder = new LabelHolder();
                holder.setCount(list.optInt("id"));
                holder.setLabel(list.optString("name"));
                result.lists.add(holder);
            }
        }
        return result;
    }

    public static class FriendsResponse {
        public final ArrayList<UserProfile> friends = new ArrayList<>();
        public final ArrayList<LabelHolder> lists = new ArrayList<>();
    }
}
