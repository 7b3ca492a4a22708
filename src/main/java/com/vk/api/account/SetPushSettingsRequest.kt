/*
 * Sends account.setPushSettings with a single key/value pair of strings.
 */
package com.vk.api.account

import sova.api.ApiRequest

class SetPushSettingsRequest(key: String, value: String) : ApiRequest<Any>("account.setPushSettings") {

    init {
        param("key", key)
        param("value", value)
    }
}
