/*
 * Requests the notification settings sections for a device and returns them with the source and
 * ignored source counts.
 */
package com.vk.api.notifications

import com.vk.dto.notifications.settings.NotificationSettingsSection
import org.json.JSONObject
import sova.api.ApiRequest2

class GetNotificationsSettings(deviceId: String) : ApiRequest2<GetNotificationsSettings.SettingsResult>("execute.getNotificationsSettings") {

    init {
        param("device_id", deviceId)
        param("func_v", 2)
    }

    override fun parseResponse(data: JSONObject?): SettingsResult? {
        val result = data?.optJSONObject("response")
        // Throws on null data, a missing response object or a missing sections array.
        val sections = result!!.optJSONArray("sections")!!
        return SettingsResult(
            (Array(sections.length()) { i -> NotificationSettingsSection.PARSER.invoke(sections.optJSONObject(i)) }),
            result.optInt("source_count"),
            result.optInt("ignore_source_count")
        )
    }

    class SettingsResult(val settings: Array<out NotificationSettingsSection>, val sourceCount: Int, val ignoreSourceCount: Int)
}
