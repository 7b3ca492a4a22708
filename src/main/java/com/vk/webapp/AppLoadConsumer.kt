/*
 * Handles a loaded application by storing it on the fragment first, so the user info load and app
 * state refresh that follow can read it.
 */
package com.vk.webapp

import io.reactivex.functions.Consumer
import sova.x.data.ApiApplication

class AppLoadConsumer(private val fragment: VkUiConnectFragment) : Consumer<ApiApplication> {
    override fun accept(apiApplication: ApiApplication) {
        this.fragment.app = apiApplication
        VkUiConnectFragment.loadUserInfo(this.fragment)
        VkUiConnectFragment.refreshAppState(this.fragment)
    }
}
