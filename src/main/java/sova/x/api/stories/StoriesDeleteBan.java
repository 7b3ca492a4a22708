/*
 * Builds an "execute.storiesDeleteBan" request with func_v 2 that sends one owner id as
 * owners_ids. It reads the reply's "response" object as a GetStoriesResponse, giving null when
 * that object is missing or fails to parse.
 */
package sova.x.api.stories;

import com.vk.dto.stories.model.GetStoriesResponse;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class StoriesDeleteBan extends ApiRequest2 {
    public StoriesDeleteBan(int idsToRemove) {
        super("execute.storiesDeleteBan");
        addParam("func_v", 2);
        addParam("owners_ids", idsToRemove);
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
