/*
 * Requests the settings of one notification category for a device, returning null when data or its
 * response object is absent.
 */
package com.vk.api.notifications

import com.vk.dto.notifications.settings.NotificationSettingsCategory
import org.json.JSONObject
import sova.api.ApiRequest2

class GetSettings(deviceId: String, categoryId: String) : ApiRequest2<NotificationSettingsCategory>("notifications.getSettings") {

    init {
        param("device_id", deviceId)
        param("category_id", categoryId)
    }

    override fun parseResponse(data: JSONObject?): NotificationSettingsCategory? {
        return data?.optJSONObject("response")?.let { NotificationSettingsCategory.parser.invoke(it) }
    }
}
