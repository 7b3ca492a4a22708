/*
 * Parses one page of notifications from a JSON object: it builds the related-object tables from
 * the same object, turns each object in "items" into a NotificationItem using them, then empties
 * the tables.
 */
package com.vk.dto.notifications

import org.json.JSONObject

class NotificationsPage(json: JSONObject) {
    val nextFrom: String?
    val items: ArrayList<NotificationItem>?

    init {
        val data = NotificationsRelatedData(json)
        // optString gives an empty string when next_from is missing, so nextFrom is not null on
        // this path.
        this.nextFrom = json.optString("next_from")
        val jsonItems = json.optJSONArray("items")
        items = if (jsonItems != null) ArrayList<NotificationItem>(jsonItems.length()) else null
        if (jsonItems != null) {
            for (i in 0..jsonItems.length() - 1) {
                val jsonItem = jsonItems.optJSONObject(i)
                // Elements that are not JSON objects are skipped.
                if (jsonItem != null) {
                    items?.add(NotificationItem.parse(jsonItem, data))
                }
            }
        }
        data.clear()
    }
}
