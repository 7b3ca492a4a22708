package com.vk.dto.stories.model;

import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.Group;
import sova.x.UserProfile;

/**
 * A stories list answer ({"count", "items", "profiles", "groups"}): one container per owner, each
 * with its owner from "profiles"/"groups". The answer itself is kept in json (StoriesController caches it).
 */
public class GetStoriesResponse {
    public final ArrayList<StoriesContainer> stories = new ArrayList<>();
    public final JSONObject json;

    /**
     * Adds to result the story groups of the array (each a JSON array of stories or an object with "stories"),
     * each with its owner from the answer's users and communities.
     */
    public static void fill(JSONArray array, ArrayList<StoriesContainer> result, SparseArray<UserProfile> profiles,
                            SparseArray<Group> groups) {
        for (int i = 0; array != null && i < array.length(); i++) {
            StoriesContainer container = new StoriesContainer(array.opt(i));
            int ownerId = container.getOwnerId();
            if (ownerId < 0 && groups.get(-ownerId) != null) {
                container.setOwner(new StoryOwner(groups.get(-ownerId)));
            } else if (ownerId > 0 && profiles.get(ownerId) != null) {
                container.setOwner(new StoryOwner(profiles.get(ownerId)));
            }
            result.add(container);
        }
    }

    public GetStoriesResponse(JSONObject json) {
        this.json = json;
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                stories.add(new StoriesContainer(items.opt(i)));
            }
        }
        JSONArray profiles = json.optJSONArray("profiles");
        JSONArray groups = json.optJSONArray("groups");
        for (StoriesContainer container : stories) {
            int ownerId = container.getOwnerId();
            JSONArray owners = ownerId < 0 ? groups : profiles;
            for (int i = 0; owners != null && i < owners.length(); i++) {
                JSONObject o = owners.optJSONObject(i);
                if (o != null && o.optInt("id") == Math.abs(ownerId)) {
                    container.setOwner(ownerId < 0 ? new StoryOwner(new Group(o)) : new StoryOwner(new UserProfile(o)));
                    break;
                }
            }
        }
    }
}
