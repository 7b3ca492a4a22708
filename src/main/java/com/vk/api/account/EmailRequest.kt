/*
 * Requests account.getEmail for app_id and returns the email string. It returns null when root or
 * response is missing, and "" when the email key is absent.
 */
package com.vk.api.account

import org.json.JSONObject
import sova.api.ApiRequest2

class EmailRequest(private val appId: Int) : ApiRequest2<Any?>("account.getEmail") {

    override fun parse(root: JSONObject?): Any? = root?.optJSONObject("response")?.optString("email")

    init {
        param("app_id", appId)
    }
}
