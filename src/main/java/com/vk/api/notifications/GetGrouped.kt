/*
 * Requests a page of grouped notifications, optionally filtered by a query and starting from a
 * cursor, and wraps the response in a NotificationsPage.
 */
package com.vk.api.notifications

import com.vk.dto.notifications.NotificationsPage
import org.json.JSONObject
import sova.api.ApiRequest2

class GetGrouped(query: String?, startFrom: String, count: Int) : ApiRequest2<NotificationsPage>("notifications.getGrouped") {

    init {
        if (query != null) {
            param("query", query)
        }
        param("start_from", startFrom)
        param("count", count)
        param("photo_sizes", 1)
        param("fields", "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message")
    }

    override fun parseResponse(json: JSONObject?): NotificationsPage {
        // Throws if data is null or lacks a response object, instead of returning null.
        return NotificationsPage(json!!.getJSONObject("response"))
    }
}
