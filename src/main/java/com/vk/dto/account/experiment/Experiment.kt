/*
 * Describes one account experiment as a Type plus an optional string value, serialised to JSON
 * under "name" and "value"; subclasses extend toJson, and a JSONException yields null.
 */
package com.vk.dto.account.experiment

import org.json.JSONException
import org.json.JSONObject

open class Experiment(val type: Type, protected val value: String? = null) {
    open fun toJson(): JSONObject? = try {
        JSONObject()
                .put("name", type.name)
                .put("value", value)
    } catch (exception: JSONException) {
        null
    }

    enum class Type constructor(name: String?) {
        NEW_PHOTOS_NOTIFY("new_photos_notify"),
        ANONYMOUS_POSTS("anonymous_posts"),
        STORIES_IM_LAYOUT("stories_im_layout"),
        MSG_PIN("msg_pin"),
        NEWSFEED_POST_PLACEHOLDER_TOP("newsfeed_post_placeholder_top"),
        DISCOVER_DESIGN_2("discover_design_2"),
        VIDEO_CALLS("video_calls"),
        VIDEO_COMPRESSION_EXPERIMENT("video_compression_experiment"),
        UNKNOWN(null);

        /**
         * Takes the constructor argument, not the enum name: "msg_pin" for MSG_PIN, and null for
         * UNKNOWN.
         */
        val serverName = name
    }

    companion object
}
