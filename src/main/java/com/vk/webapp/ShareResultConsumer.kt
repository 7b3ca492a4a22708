/*
 * When the Long stream emits, its value is ignored. The consumer sends VKWebAppShareResult with
 * empty data, then resets the fragment's share state and clears its stored disposable.
 */
package com.vk.webapp

import io.reactivex.functions.Consumer
import org.json.JSONObject

class ShareResultConsumer(private val fragment: VkUiConnectFragment) : Consumer<Long> {
    override fun accept(aLong: Long) {
        this.fragment.webAppBridge.sendEvent("VKWebAppShareResult", JSONObject())
        VkUiConnectFragment.resetShareState(this.fragment)
        VkUiConnectFragment.setShareDisposable(this.fragment, null)
    }
}
