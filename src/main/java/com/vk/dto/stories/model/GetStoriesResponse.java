package com.vk.dto.stories.model;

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
