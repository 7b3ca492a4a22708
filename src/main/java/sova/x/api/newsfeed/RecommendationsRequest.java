/*
 * Asks for up to 50 suggested sources with the photo_100 field and reads each item as a
 * UserProfile, whatever its type.
 */
package sova.x.api.newsfeed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.UserProfile;

/**
 * The sources the feed recommends (newsfeed.getSuggestedSources): people and communities, a
 * community with its negative id.
 */
public class RecommendationsRequest extends ApiRequest2<List<UserProfile>> {

    public RecommendationsRequest() {
        super("newsfeed.getSuggestedSources");
        param("count", 50);
        param("fields", "photo_100");
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        JSONArray items = response.getJSONObject("response").optJSONArray("items");
        List<UserProfile> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            UserProfile p = new UserProfile(o);
            // An item whose type isn't profile has its uid negated, so id 5 becomes -5 and can't
            // clash with user 5. An item without a type counts as a profile.
            if (!"profile".equals(o.optString("type", "profile"))) {
                p.uid = -p.uid;
            }
            list.add(p);
        }
        return list;
    }
}
