/*
 * Fetches the user's game requests and builds lookup tables from the same answer: profiles by uid
 * and games by id. Each item is then passed, with both tables, to GameRequest. A missing array
 * gives an empty table or an empty list rather than an error.
 */
package sova.x.api.apps;

import android.util.SparseArray;

import com.vk.dto.games.GameRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.UserProfile;
import sova.x.data.ApiApplication;

/**
 * The signed-in user's game requests and invites (apps.getRequests), each with its senders'
 * profiles and its game.
 */
public class AppsGetRequests extends ApiRequest2<List<GameRequest>> {

    public AppsGetRequests() {
        super("apps.getRequests");
        param("extended", 1);
        param("fields", "photo_100,sex");
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        JSONObject r = response.getJSONObject("response");
        SparseArray<UserProfile> users = new SparseArray<>();
        JSONArray profiles = r.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            UserProfile p = new UserProfile(profiles.getJSONObject(i));
            users.put(p.uid, p);
        }
        // Indexed by app id and handed, with the profiles, to every GameRequest built below.
        SparseArray<ApiApplication> apps = new SparseArray<>();
        JSONArray appList = r.optJSONArray("apps");
        for (int i = 0; appList != null && i < appList.length(); i++) {
            ApiApplication a = new ApiApplication(appList.getJSONObject(i));
            apps.put(a.id, a);
        }
        JSONArray items = r.optJSONArray("items");
        List<GameRequest> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(new GameRequest(items.getJSONObject(i), users, apps));
        }
        return list;
    }
}
