/*
 * Requests apps.uninstall for appId; parseBoolean turns the reply into the Boolean result.
 */
package sova.x.api.apps

import org.json.JSONObject
import sova.api.ApiRequest

class AppsUninstall(appId: Int) : ApiRequest<Boolean>("apps.uninstall") {
    init {
        param("app_id", appId)
    }

    override fun parse(response: JSONObject): Any? = parseBoolean(response)
}
