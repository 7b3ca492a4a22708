package com.vk.webapp

import io.reactivex.functions.Consumer

/**
 * Passes each notifications flag from the stream to the fragment's setNotificationsEnabled,
 * unchanged.
 */
class NotificationStateConsumer(private val fragment: VkUiConnectFragment) : Consumer<Boolean> {
    override fun accept(aBoolean: Boolean) {
        VkUiConnectFragment.setNotificationsEnabled(this.fragment, aBoolean)
    }
}
