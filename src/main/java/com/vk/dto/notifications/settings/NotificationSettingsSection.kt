/*
 * Builds a notification settings section from JSON through PARSER: the title comes from
 * "section_title", and each object in the "items" array is handed, in order, to
 * NotificationSettingsCategory.parser.
 */
package com.vk.dto.notifications.settings

import org.json.JSONObject

class NotificationSettingsSection(val title: String?,
                                  val categories: Array<NotificationSettingsCategory?>?) {

    companion object {

        val PARSER: (JSONObject) -> NotificationSettingsSection = { json ->
            val title = json.optString("section_title")
            val array = json.optJSONArray("items")
            val sections = array?.let { arr ->
                val sections = arrayOfNulls<NotificationSettingsCategory?>(arr.length())
                // Holds one slot per JSON entry, in order, each filled by
                // NotificationSettingsCategory.parser.
                for (i in sections.indices) {
                    // optJSONObject gives null for an entry that is not an object, and that null
                    // is passed to the category parser as is.
                    val jo = arr.optJSONObject(i)
                    val category = NotificationSettingsCategory.parser(jo)
                    sections[i] = category
                }
                sections
            }

            NotificationSettingsSection(title, sections)
        }
    }
}
