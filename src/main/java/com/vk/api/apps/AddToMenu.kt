package com.vk.api.apps

import sova.api.ApiRequest

/**
 * Adds the app with appId to the menu.
 */
class AddToMenu(appId: Int) : ApiRequest<Any>("apps.addToMenu") {
    init {
        param("app_id", appId)
    }
}
