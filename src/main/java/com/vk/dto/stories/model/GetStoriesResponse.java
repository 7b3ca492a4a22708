package com.vk.dto.stories.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stories list answer ({"count", "items"}): one container per owner.
 */
public class GetStoriesResponse {
    public final ArrayList<StoriesContainer> stories = new ArrayList<>();

    public GetStoriesResponse(JSONObject json) {
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                stories.add(new StoriesContainer(items.opt(i)));
            }
        }
    }
}
