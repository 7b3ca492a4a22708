/*
 * Requests account.getPhone for app_id and returns phone_number. It returns null when root or
 * response is missing, and "" when the key is absent.
 */
package com.vk.api.account

import org.json.JSONObject
import sova.api.ApiRequest2

class PhoneRequest(private val appId: Int) : ApiRequest2<Any?>("account.getPhone") {

    override fun parse(root: JSONObject?): Any? = root?.optJSONObject("response")?.optString("phone_number")

    init {
        param("app_id", appId)
    }
}
