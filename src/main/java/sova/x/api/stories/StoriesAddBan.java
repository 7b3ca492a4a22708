/*
 * Builds an "execute.storiesAddBan" request with func_v 2 that sends one owner id as owners_ids.
 * It reads the reply's "response" object as a GetStoriesResponse, giving null when that object is
 * missing or fails to parse.
 */
package sova.x.api.stories;

import com.vk.dto.stories.model.GetStoriesResponse;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class StoriesAddBan extends ApiRequest2 {
    public StoriesAddBan(int idsToAdd) {
        super("execute.storiesAddBan");
        addParam("func_v", 2);
        addParam("owners_ids", idsToAdd);
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parseStories(json);
    }

    private static GetStoriesResponse parseStories(JSONObject obj) {
        try {
            return new GetStoriesResponse(obj.getJSONObject("response"));
        } catch (Exception ignored) { }
        return null;
    }
}
