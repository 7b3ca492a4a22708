/*
 * Builds an "execute.deleteStory" request with func_v 2 for one story, named by owner and long
 * story id. The reply's "response" object is read as a GetStoriesResponse, or null when it is
 * absent or cannot be parsed.
 */
package sova.x.api.stories;

import com.vk.dto.stories.model.GetStoriesResponse;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class DeleteStory extends ApiRequest2 {
    public DeleteStory(int ownerId, long storyId) {
        super("execute.deleteStory");
        addParam("func_v", 2);
        addParam("owner_id", ownerId).addParam("story_id", storyId);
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
