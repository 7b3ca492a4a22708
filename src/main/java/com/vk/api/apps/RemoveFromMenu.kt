package com.vk.api.apps

import sova.api.ApiRequest

/**
 * Removes the app with appId from the menu.
 */
class RemoveFromMenu(appId: Int) : ApiRequest<Any>("apps.removeFromMenu") {
    init {
        param("app_id", appId)
    }
}
