package com.vk.articles

import android.content.Context
import android.webkit.WebView

/**
 * The web view of the article reader. One is kept loaded by WebPagePreloader and handed to the
 * reader when an article opens, so it outlives single screens.
 */
open class LiveView(context: Context) : WebView(context) {
    /** The page this view was last asked to load. */
    var lastRequestedUrl: String? = null
        private set

    fun load(url: String, headers: Map<String, String>?) {
        lastRequestedUrl = url
        loadUrl(url, headers ?: emptyMap())
    }

    /** Nothing is shown: no page was loaded yet, or its load was stopped before it began. */
    fun needsReload() = url == null

    /** Runs a script of the article page. */
    fun evaluateJs(script: String) = evaluateJavascript(script, null)
}
