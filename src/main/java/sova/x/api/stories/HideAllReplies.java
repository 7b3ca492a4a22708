/*
 * Builds a "stories.hideAllReplies" request for one owner and reads the top-level "response" value
 * as an Integer. parseResponse gives null when that key is missing or not numeric.
 */
package sova.x.api.stories;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class HideAllReplies extends ApiRequest2 {
    public HideAllReplies(int ownerId) {
        super("stories.hideAllReplies");
        addParam("owner_id", ownerId);
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parseResponse(json);
    }

    public Integer parseResponse(JSONObject obj) {
        try {
            return obj.getInt("response");
        } catch (Exception ignored) { }
        return null;
    }
}
