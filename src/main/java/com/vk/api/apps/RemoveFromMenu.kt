/*
 * Builds an apps.removeFromMenu call that carries app_id and reads the answer as a boolean through
 * parseBoolean.
 */
package com.vk.api.apps

import org.json.JSONObject
import sova.api.ApiRequest

class RemoveFromMenu(appId: Int) : ApiRequest<Boolean>("apps.removeFromMenu") {
    init {
        param("app_id", appId)
    }

    override fun parse(response: JSONObject): Any? = parseBoolean(response)
}
