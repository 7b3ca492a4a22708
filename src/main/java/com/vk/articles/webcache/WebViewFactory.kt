/*
 * Builds WebView and LiveView instances, retrying once after clearing the image loader's memory
 * cache if construction runs out of memory.
 */
package com.vk.articles.webcache

import android.content.Context
import android.util.AndroidRuntimeException
import android.webkit.WebView
import com.vk.analytics.eventtracking.VkTracker
import com.vk.articles.LiveView
import com.vk.imageloader.ImageLoader

class WebViewFactory {

    companion object {
        @Throws(AndroidRuntimeException::class)
        fun createWebView(context: Context): WebView? {
            try {
                return WebView(context)
            } catch (e: OutOfMemoryError) {
                ImageLoader.clearMemory()
                return WebView(context)
            } catch (e: AndroidRuntimeException) {
                VkTracker.logException(e)
                return null
            }
        }

        @Throws(AndroidRuntimeException::class)
        fun createArticleView(context: Context): LiveView {
            try {
                return LiveView(context)
            } catch (e: OutOfMemoryError) {
                ImageLoader.clearMemory()
                return LiveView(context)
            } catch (e: AndroidRuntimeException) {
                VkTracker.logException(e)
                throw e
            }
        }
    }
}
