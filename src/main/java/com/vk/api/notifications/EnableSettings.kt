/*
 * Builds a request that enables a notification setting for a device, chosen by category id and
 * settings id.
 */
package com.vk.api.notifications

import sova.api.ApiRequest

class EnableSettings(deviceId: String, categoryId: String, settingsId: String) : ApiRequest<Any>("notifications.enableSettings") {

    init {
        param("device_id", deviceId)
        param("category_id", categoryId)
        param("settings_id", settingsId)
    }
}
