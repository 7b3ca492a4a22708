/*
 * Calls users.get with no user_ids parameter, asking for city, sex, country, photos and timezone,
 * and returns the raw JSON root without parsing.
 */
package com.vk.api.users

import org.json.JSONObject
import sova.api.ApiRequest2

class UsersGetRequest : ApiRequest2<JSONObject?>("users.get") {

    init {
        addParam("fields", "city,sex,country,photo_100,photo_200,timezone")
    }

    /**
     * The whole object is returned, "response" wrapper included, so callers must unwrap it
     * themselves.
     */
    override fun parseResponse(obj: JSONObject): JSONObject? {
        return obj
    }
}
