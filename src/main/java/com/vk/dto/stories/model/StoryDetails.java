/*
 * Parses a story's details from JSON: the replies block, which must be present, an optional viewer
 * list, and optional statistics.
 */
package com.vk.dto.stories.model;

import com.vk.dto.stories.entities.StoryStatistic;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.x.data.VKList;

public final class StoryDetails {

    public GetStoriesResponse replies;
    public VKList<UserProfile> viewers;
    public StoryStatistic stat;

    public StoryDetails(JSONObject from) {
        try {
            // getJSONObject throws when replies is absent, so the catch then leaves replies,
            // viewers and stat all null.
            replies = new GetStoriesResponse(from.getJSONObject("replies"));
            if (from.has("viewers")) {
                viewers = new VKList<>(from.getJSONObject("viewers"), UserProfile.PARSER);
            } else {
                // An absent viewers key gives an empty list rather than null.
                viewers = new VKList<>();
            }
            if (from.has("stat")) {
                stat = new StoryStatistic(from.getJSONObject("stat"));
            }
        } catch (JSONException e) {
            // malformed JSON leaves the remaining fields unset
        }
    }
}
