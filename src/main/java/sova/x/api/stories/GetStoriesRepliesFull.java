/*
 * Builds an "execute.storiesGetRepliesFull" request for one story and its access key, and parses
 * the reply's "response" object into StoryDetails. The replies argument is sent as load_views and
 * likes as load_stat.
 */
package sova.x.api.stories;

import com.vk.dto.stories.model.StoryDetails;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class GetStoriesRepliesFull extends ApiRequest2 {
    public GetStoriesRepliesFull(int ownerId, int storyId, String accessKey, int count, int replies, int likes) {
        super("execute.storiesGetRepliesFull");
        addParam( "owner_id", ownerId);
        addParam( "story_id", storyId);
        addParam( "access_key", accessKey);
        addParam( "count", count);
        addParam( "load_views", replies);
        addParam( "load_stat", likes);
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        // A missing "response" throws here instead of giving null.
        return new StoryDetails(json.getJSONObject("response"));
    }
}
