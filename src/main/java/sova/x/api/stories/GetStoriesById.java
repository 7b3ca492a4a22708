/*
 * Builds a "stories.getById" request for the stories named in one string. It asks for extended
 * output, photo sizes and profile fields, which here include member_status. The "response" object
 * becomes a GetStoriesResponse, and any missing key or parse failure gives null instead of an
 * exception.
 */
package sova.x.api.stories;

import com.vk.dto.stories.model.GetStoriesResponse;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class GetStoriesById extends ApiRequest2 {
    public GetStoriesById(String storiesIds) {
        super("stories.getById");
        addParam("stories", storiesIds);
        addParam("fields", "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message,first_name_gen,last_name_gen,first_name_dat,last_name_dat,friend_status,is_member,can_upload_story,member_status");
        addParam("photo_sizes", 1);
        addParam("extended", 1);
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
