/*
 * Wraps a WebView's back and forward navigation so the page can claim either direction: with an
 * interceptor flag set, the step goes to the page as a VKWebAppGoBack or VKWebAppGoForward event
 * instead of moving the history. setInterceptors, goBack, goForward and isEnabled fire the
 * onNavigationChanged callback so the owner can refresh its controls.
 */
package com.vk.webapp.helpers

import android.webkit.WebView

class NavigationHelper(private val webView: WebView?) {
    /**
     * True while back is intercepted even with no history or a null WebView.
     */
    val canGoBack: Boolean
        get() = interceptBack || webView?.canGoBack() == true

    val canGoForward: Boolean
        get() = interceptForward || webView?.canGoForward() == true

    private var interceptBack: Boolean = false
    private var interceptForward: Boolean = false

    var isEnabled = true
        set(value) {
            onNavigationChanged?.invoke()
            field = value
        }

    private var onNavigationChanged: (() -> Unit)? = null

    fun setOnNavigationChanged(callback: (() -> Unit)?) {
        onNavigationChanged = callback
    }

    fun goBack() {
        if (interceptBack) {
            webView?.apply {
                WebAppEvents.sendEventType(this, "VKWebAppGoBack", null, 2)
            }
            onNavigationChanged?.invoke()
            return
        }
        webView?.goBack()
    }

    fun goForward() {
        if (interceptForward) {
            webView?.apply {
                WebAppEvents.sendEventType(this, "VKWebAppGoForward", null, 2)
            }
            onNavigationChanged?.invoke()
            return
        }
        webView?.goForward()
    }

    fun setInterceptors(back: Boolean, forward: Boolean) {
        interceptBack = back
        interceptForward = forward
        onNavigationChanged?.invoke()
    }

    fun post(action: () -> Unit) = webView?.post(CallbackRunnable(action))
}
