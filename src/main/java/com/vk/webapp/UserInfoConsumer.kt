/*
 * Dispatches the fragment's user info event, built from element 0 of the "response" array. A
 * missing array passes null instead, while an empty array makes get(0) throw.
 */
package com.vk.webapp

import io.reactivex.functions.Consumer
import org.json.JSONObject

class UserInfoConsumer(private val fragment: VkUiConnectFragment) : Consumer<JSONObject> {
    override fun accept(jsonObject: JSONObject) {
        this.fragment.webAppBridge.dispatchEvent(VkUiConnectFragment.buildUserInfoEvent(this.fragment, jsonObject.optJSONArray("response")?.get(0) as JSONObject?))
    }
}
