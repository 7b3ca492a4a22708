/*
 * Requests the stories discover feed with extended profile fields and photo sizes, wrapping the
 * response object in GetStoriesResponse.
 */
package com.vk.api.stories

import com.vk.dto.stories.model.GetStoriesResponse
import org.json.JSONObject
import sova.api.ApiRequest2

class StoriesDiscoverRequest(trackCode: String?) : ApiRequest2<GetStoriesResponse?>("stories.getDiscover") {

    init {
        addParam("extended", 1)
        addParam("photo_sizes", 1)
        addParam("fields", "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message,first_name_gen,last_name_gen,first_name_dat,last_name_dat,friend_status,is_member,can_upload_story")
        // The caller's track code is sent unchanged with every discover request (none when null).
        addParam("track_code", trackCode)
    }

    override fun parseResponse(obj: JSONObject): GetStoriesResponse? {
        return parseStories(obj)
    }

    /**
     * Exceptions from a missing "response" object or from the GetStoriesResponse constructor are
     * swallowed, so the caller gets null rather than an error.
     */
    private fun parseStories(obj: JSONObject): GetStoriesResponse? {
        var result: GetStoriesResponse? = null
        try {
            result = GetStoriesResponse(obj.getJSONObject("response"))
        } catch (e: Exception) {
        }
        return result
    }

}
