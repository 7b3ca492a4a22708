/*
 * Builds a "stories.get" request that asks for extended output with photo sizes and a fixed set of
 * profile fields, and can be limited to one owner. The reply's "response" object becomes a
 * GetStoriesResponse, or null when it is missing or fails to parse.
 */
package sova.x.api.stories;

import com.vk.dto.stories.model.GetStoriesResponse;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class GetStories extends ApiRequest2 {
    public GetStories() {
        super("stories.get");
        addParam("extended", 1);
        addParam("photo_sizes", 1);
        addParam("fields", "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message,first_name_gen,last_name_gen,first_name_dat,last_name_dat,friend_status,is_member,can_upload_story");
    }

    public GetStories(int ownerIdForExtendedAnswer) {
        // Calling the no-argument constructor first keeps the extended, photo_sizes and fields
        // parameters, so this form only adds owner_id on top of them.
        this();
        addParam("owner_id", ownerIdForExtendedAnswer);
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
