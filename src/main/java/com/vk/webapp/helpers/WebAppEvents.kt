/*
 * Delivers native events to page script as a VKWebAppEvent CustomEvent dispatched on window, with
 * the given JSON as its detail.
 */
package com.vk.webapp.helpers

import android.webkit.WebView
import com.vk.core.extensions.runJavascript
import org.json.JSONObject

object WebAppEvents {
    @JvmStatic
    fun sendEventType(view: WebView, type: String, data: JSONObject?, unused: Int) {
        val detail = JSONObject()
        detail.put("type", type)
        dispatchEvent(view, detail)
    }

    @JvmStatic
    fun dispatchEvent(view: WebView, detail: JSONObject) {
        val ev = JSONObject().apply { put("detail", detail) }
        val js = "window.dispatchEvent(new CustomEvent('VKWebAppEvent', $ev));"
        // Posted to the view's queue so the script runs on its UI thread.
        view.post { view.runJavascript(js) }
    }
}
