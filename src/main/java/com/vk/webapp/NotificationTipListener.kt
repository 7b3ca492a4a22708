/*
 * Reacts to the notification tip sheet. Its action button asks the fragment to request
 * notifications. Dismissing or cancelling the sheet both send VKWebAppAllowNotificationsFailed
 * with the user-denied error, so the page gets an answer either way.
 */
package com.vk.webapp

import com.vk.common.view.tips.TipBottomSheet
import com.vk.webapp.helpers.VkAppsErrors

class NotificationTipListener(private val fragment: VkUiConnectFragment) : TipBottomSheet.Listener {
    override fun onDismissClick() {
        this.fragment.webAppBridge.sendEvent("VKWebAppAllowNotificationsFailed", VkAppsErrors.Client.USER_DENIED.toJson())
    }

    override fun onDialogCancelled() {
        this.fragment.webAppBridge.sendEvent("VKWebAppAllowNotificationsFailed", VkAppsErrors.Client.USER_DENIED.toJson())
    }

    override fun onActionClick() {
        VkUiConnectFragment.requestNotifications(this.fragment)
    }
}
