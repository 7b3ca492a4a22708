package com.vk.api.discover

import org.json.JSONObject
import sova.api.ApiRequest

/**
 * Marks the discover tab as seen, which clears its menu badge on the server. The answer
 * ({"response": 1}) is whether it was done.
 */
class DiscoverMarkAsViewed : ApiRequest<Boolean>("discover.markAsViewed") {
    override fun parseResponse(response: JSONObject): Any = parseBoolean(response)
}
