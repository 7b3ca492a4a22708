/*
 * Fetches stories and their owners in one "execute.getStoriesAndOwners" call and packs the reply
 * into a StoriesHolder: the story list, plus users and groups indexed by id. The constructor
 * records whether any story ids were given, and parse uses that flag to decide whether to read
 * "stories". Unlike most requests here, JSON errors from parse propagate instead of becoming null.
 */
package sova.x.api.stories;

import android.util.SparseArray;

import com.vk.core.utils.ListUtils;
import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.dto.stories.model.StoriesHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.Group;

public final class GetStoriesAndOwners extends ApiRequest2 {
    /**
     * True when at least one story id was passed. storyIds must be non-null, because size() is
     * called on it.
     */
    private final boolean hasStoryIds;

    public GetStoriesAndOwners(ArrayList<String> storyIds, ArrayList<Integer> uIds, ArrayList<Integer> gIds) {
        super("execute.getStoriesAndOwners");
        addParam("func_v", 2);
        addParam("story_ids", ListUtils.joinStrings(storyIds));
        addParam("user_ids", ListUtils.joinIntegers(uIds));
        addParam("group_ids", ListUtils.joinIntegers(gIds));
        addParam("fields", "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message,first_name_gen,last_name_gen,first_name_dat,last_name_dat,friend_status,is_member,can_upload_story");
        hasStoryIds = storyIds.size() > 0;
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        JSONObject json2 = json.getJSONObject("response");
        StoriesHolder result = new StoriesHolder();
        // With no story ids requested, "stories" is never read and an empty list is used, so a
        // reply without that key still parses.
        if (hasStoryIds) {
            result.stories = new GetStoriesResponse(json2.getJSONObject("stories")).stories;
        } else {
            result.stories = new ArrayList<>();
        }
        SparseArray<UserProfile> uProfilesSparse = new SparseArray<>();
        SparseArray<Group> gProfilesSparse = new SparseArray<>();

        JSONArray uArr = json2.getJSONArray("users");
        for (int i = 0; i < uArr.length(); i++) {
            UserProfile ho = new UserProfile(uArr.getJSONObject(i));
            // If two profiles share a uid, SparseArray.append falls back to replacing, so the
            // later profile wins.
            uProfilesSparse.append(ho.uid, ho);
        }
        // Both "users" and "groups" are required; if either is missing, getJSONArray throws out of
        // parse.
        JSONArray gArr = json2.getJSONArray("groups");
        for (int i = 0; i < gArr.length(); i++) {
            Group ho = new Group(gArr.getJSONObject(i));
            gProfilesSparse.append(ho.id, ho);
        }
        result.profiles = uProfilesSparse;
        result.groups = gProfilesSparse;
        return result;
    }
}
