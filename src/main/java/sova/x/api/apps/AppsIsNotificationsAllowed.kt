/*
 * Asks apps.isNotificationsAllowed whether appId may send notifications; parse reads
 * response.is_allowed and returns false when any part is missing.
 */
package sova.x.api.apps

import org.json.JSONObject
import sova.api.ApiRequest2

class AppsIsNotificationsAllowed(appId: Int) :
        ApiRequest2<Boolean>("apps.isNotificationsAllowed") {

    init {
        param("app_id", appId)
    }

    override fun parse(response: JSONObject?): Boolean {
        return response?.optJSONObject("response")?.optBoolean("is_allowed") ?: false
    }
}
