/*
 * Builds a "stories.hideReply" request and reads its integer "response" value, or null if the key
 * is absent or not an integer. The commentId argument is sent under the story_id key, along with
 * owner_id and access_key.
 */
package sova.x.api.stories;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class HideReply extends ApiRequest2 {
    public HideReply(int ownerId, int commentId, String accessKey) {
        super("stories.hideReply");
        addParam("owner_id", ownerId);
        addParam("story_id", commentId);
        addParam("access_key", accessKey);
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
