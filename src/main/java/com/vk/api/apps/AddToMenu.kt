/*
 * Builds an apps.addToMenu call that carries app_id and reads the answer as a boolean through
 * parseBoolean.
 */
package com.vk.api.apps

import org.json.JSONObject
import sova.api.ApiRequest

class AddToMenu(appId: Int) : ApiRequest<Boolean>("apps.addToMenu") {
    init {
        param("app_id", appId)
    }

    override fun parse(response: JSONObject): Any? = parseBoolean(response)
}
