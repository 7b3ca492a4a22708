/*
 * Checks whether a screen name can be taken, asks the server for alternatives, and turns the reply
 * into a ScreenNameCheckResult.
 */
package sova.x.api.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class ScreenNameCheckRequest extends ApiRequest2 {

    public static final class ScreenNameCheckResult {
        public boolean allowed;
        public String reason;
        public List<String> suggestions;
    }

    @Override
    public final Object parseResponse(JSONObject resp) throws Exception {
        JSONObject response = resp.getJSONObject("response");
        ScreenNameCheckResult r = new ScreenNameCheckResult();
        // Only status 1 counts as allowed, and any other value is a refusal.
        r.allowed = response.getInt("status") == 1;
        // For an allowed name, reason and suggestions both stay null.
        if (!r.allowed) {
            r.reason = response.getString("reason");
            // suggestions stays null when the key is absent and becomes an empty list when items
            // is empty, so callers can tell the two cases apart.
            if (response.has("suggestions")) {
                r.suggestions = new ArrayList<>();
                JSONArray items = response.getJSONObject("suggestions").getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    r.suggestions.add(items.getString(i));
                }
            }
        }
        return r;
    }

    public ScreenNameCheckRequest(String screenName) {
        super("utils.checkScreenName");
        param("screen_name", screenName);
        param("suggestions", 1);
    }
}
