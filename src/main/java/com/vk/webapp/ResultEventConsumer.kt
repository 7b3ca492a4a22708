/*
 * Wraps each string result in event JSON named by eventName, using the fragment's builder, and
 * dispatches it to the web app.
 */
package com.vk.webapp

import io.reactivex.functions.Consumer

class ResultEventConsumer(
        private val fragment: VkUiConnectFragment,
        private val eventName: String
) : Consumer<String> {
    override fun accept(s: String) {
        this.fragment.webAppBridge.dispatchEvent(VkUiConnectFragment.buildEventJson(this.fragment, s, this.eventName))
    }
}
