package com.vk.dto.stories.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stories of one owner, as one item of a stories list: either a JSON array of stories or an
 * object holding them under "stories".
 */
public class StoriesContainer {
    private final int ownerId;

    public StoriesContainer(Object item) {
        JSONArray stories = item instanceof JSONArray ? (JSONArray) item : ((JSONObject) item).optJSONArray("stories");
        JSONObject first = stories != null ? stories.optJSONObject(0) : null;
        if (first != null) {
            ownerId = first.optInt("owner_id");
        } else {
            ownerId = item instanceof JSONObject ? ((JSONObject) item).optInt("owner_id") : 0;
        }
    }

    public final int getOwnerId() {
        return ownerId;
    }
}
