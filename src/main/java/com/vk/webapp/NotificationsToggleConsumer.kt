/*
 * Handles the outcome of a notifications change. True dispatches the fragment's notifications
 * event, and false sends VKWebAppDenyNotificationsFailed with the user-denied error.
 */
package com.vk.webapp

import com.vk.webapp.helpers.VkAppsErrors
import io.reactivex.functions.Consumer

class NotificationsToggleConsumer(private val fragment: VkUiConnectFragment) : Consumer<Boolean> {
    override fun accept(aBoolean: Boolean) {
        if (aBoolean) {
            this.fragment.webAppBridge.dispatchEvent(VkUiConnectFragment.buildNotificationsEvent(this.fragment))
        } else {
            this.fragment.webAppBridge.sendEvent("VKWebAppDenyNotificationsFailed", VkAppsErrors.Client.USER_DENIED.toJson())
        }
        // The stored flag is the inverse of the result: true stores false, and false stores true.
        VkUiConnectFragment.setNotificationsEnabled(this.fragment, aBoolean xor true)
    }
}
