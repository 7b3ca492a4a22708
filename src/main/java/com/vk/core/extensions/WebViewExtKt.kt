/*
 * Runs a script in a WebView. It uses evaluateJavascript on KitKat and later, and falls back to
 * loading a javascript: URL on older versions or if that call throws.
 */
package com.vk.core.extensions

import android.os.Build
import android.webkit.WebView

fun WebView.runJavascript(script: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        try {
            evaluateJavascript(script, null)
        } catch (e: Exception) {
            loadUrl("javascript:" + script)
        }
    } else {
        loadUrl("javascript:" + script)
    }
}
