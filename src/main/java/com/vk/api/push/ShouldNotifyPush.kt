/*
 * Asks internal.shouldNotifyPush whether a push should be shown and sends the four strings as
 * given.
 */
package com.vk.api.push

import org.json.JSONObject
import sova.api.ApiRequest2

class ShouldNotifyPush(visibilityHash: String?, ownerId: String?, type: String?, context: String?) : ApiRequest2<Boolean>("internal.shouldNotifyPush") {
    init {
        param("visibility_hash", visibilityHash)
        param("owner_id", ownerId)
        param("type", type)
        param("context", context)
    }

    override fun parse(json: JSONObject): Boolean {
        // Only a response of exactly 1 gives true. A missing or non-numeric response falls back to
        // 0, and that case, like any other number, gives false.
        return json.optInt("response", 0) == 1
    }
}
