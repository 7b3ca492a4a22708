/*
 * Turns an error from denying notifications into a VKWebAppDenyNotificationsFailed event, built by
 * VkAppsErrors from the throwable and sent through the fragment's bridge.
 */
package com.vk.webapp

import com.vk.webapp.helpers.VkAppsErrors
import io.reactivex.functions.Consumer

class DenyNotificationsErrorConsumer(private val fragment: VkUiConnectFragment) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        this.fragment.webAppBridge.sendEvent("VKWebAppDenyNotificationsFailed", VkAppsErrors.fromThrowable(throwable))
    }
}
