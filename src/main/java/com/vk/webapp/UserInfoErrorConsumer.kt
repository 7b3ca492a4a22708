package com.vk.webapp

import com.vk.webapp.helpers.VkAppsErrors
import io.reactivex.functions.Consumer

/**
 * Sends VKWebAppGetUserInfoFailed, with the error built by VkAppsErrors, for any throwable it
 * receives.
 */
class UserInfoErrorConsumer(private val fragment: VkUiConnectFragment) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        this.fragment.webAppBridge.sendEvent("VKWebAppGetUserInfoFailed", VkAppsErrors.fromThrowable(throwable))
    }
}
