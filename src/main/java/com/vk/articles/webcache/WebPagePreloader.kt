/*
 * Process-wide singleton that preloads article pages in two ways. A hidden WebView loads queued
 * URLs one at a time to fill its disk cache, and one shared LiveView loads the page expected next
 * into memory so that takeArticleView can hand it over ready. startNextPreload starts each disk
 * load, and the WebView client's onPageFinished ends it: it records the URL, cancels the timeout
 * and starts the next load. Every URL is rewritten by buildPreloadUrl, so queue checks and
 * removals compare rewritten URLs, not raw ones.
 */
package com.vk.articles.webcache

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AndroidRuntimeException
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.vk.analytics.eventtracking.VkTracker
import com.vk.articles.LiveView
import com.vk.core.files.FileUtils
import com.vk.core.preference.Preference
import com.vk.core.util.AppContextHolder
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("StaticFieldLeak")
object WebPagePreloader {
    /**
     * Time allowed for one disk preload before the timeout handler stops it.
     */
    private val preloadTimeoutMs = 10000L

    /**
     * Cleared when each disk load starts, set by either error callback and read when the page
     * finishes.
     */
    private var hasError: Boolean = false
    private var currentUrl: String? = null
    /**
     * The LiveView preloaded in memory; null after takeArticleView hands it out or clearAll
     * destroys it.
     */
    private var sharedArticleView: LiveView? = null
    /**
     * Created lazily; if creation fails it stays null, so each later call tries again.
     */
    private var cachedWebView: WebView? = null

    private val cacheDir = File(FileUtils.getAppDir(), "/cache/html")

    // Aborts a disk preload that did not finish in time
    private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Message code 0 is the only timeout message; startNextPreload posts it and
            // cancelTimeout removes it.
            if (msg.what == 0) {
                getOrCreateWebView()?.stopLoading()
                getOrCreateWebView()?.clearCache(true)
            }
        }
    }

    private val factory = WebViewFactory()
    private val pendingUrls = ConcurrentLinkedQueue<String>()
    private val isLoading = AtomicBoolean()
    /**
     * URLs that finished without error; addToPreloadQueue skips these.
     */
    private val loadedUrls = ConcurrentLinkedQueue<String>()

    private fun getOrCreateWebView(): WebView? {
        if (cachedWebView != null) return cachedWebView

        val context = AppContextHolder.appContext
        val webView = WebViewFactory.createWebView(context)
        if (webView != null) {
            webView.visibility = View.GONE
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Passes on the shared error flag collected for the current load.
                    onLoadFinished(hasError = hasError)
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    setFailed(true)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    setFailed(true)
                }
            }
            webView.settings?.setAppCacheEnabled(true)
            webView.settings?.setAppCachePath(cacheDir.absolutePath)
            webView.settings?.setAllowFileAccess(true)
            webView.settings?.setDomStorageEnabled(true)
            // Pages are served from the cache when present and fetched otherwise, so a page
            // preloaded here opens without a network trip.
            webView.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        cachedWebView = webView
        return cachedWebView
    }

    /**
     * The parameter hides the field; it carries the field's value at the moment the page finished.
     */
    private fun onLoadFinished(hasError: Boolean) {
        if (hasError) {
            setFailed(true)
            // Failed URLs are not added to loadedUrls, so they can be queued again later.
            onPreloadFinished("Error disk preloading: ${currentUrl}")
        }
        if (!hasError) {
            onPreloadFinished("Finish disk preloading: ${currentUrl}")
            currentUrl?.let { addLoadedUrl(it) }
        }
        cancelTimeout()
        // Must be cleared before triggerPreload, or startNextPreload would refuse to start the
        // next URL.
        isLoading.set(false)
        triggerPreload()
    }

    /**
     * Synchronized, with isLoading as a gate, so at most one disk load is started at a time.
     */
    @Synchronized
    private fun startNextPreload() {
        if (!isLoading.get() && !pendingUrls.isEmpty()) {
            isLoading.set(true)
            hasError = false
            currentUrl = pendingUrls.poll()
            getOrCreateWebView()?.loadUrl(currentUrl)
            // Replaces any earlier timeout, so only the newest load can be stopped by it.
            timeoutHandler.removeMessages(0)
            timeoutHandler.sendMessageDelayed(Message.obtain(timeoutHandler, 0), preloadTimeoutMs)
            "Start disk preloading: ${currentUrl}"
        }
    }

    fun addToPreloadQueue(url: String) {
        val correctUrl = buildPreloadUrl(url, true)
        // Example: queuing the same raw URL twice adds it only once, because both calls produce
        // the same rewritten form.
        if (!pendingUrls.contains(correctUrl) && !loadedUrls.contains(correctUrl)) {
            pendingUrls.offer(correctUrl)
            startNextPreload()
        }
    }

    @Throws(AndroidRuntimeException::class)
    fun preloadIntoView(context: Context, url: String, headers: Map<String, String>? = null): LiveView {
        if (sharedArticleView == null) {
            sharedArticleView = WebViewFactory.createArticleView(context)
            sharedArticleView?.onPause()
        }
        val articleView = sharedArticleView!!
        val correctUrl = buildPreloadUrl(url, true)
        if (articleView.needsReload() || articleView.lastRequestedUrl != correctUrl) {
            articleView.stopLoading()
            articleView.load(correctUrl, headers)
            "Preload to memory " + correctUrl
        }

        return articleView
    }

    @Throws(AndroidRuntimeException::class)
    fun takeArticleView(context: Context, url: String, headers: Map<String, String>?): LiveView {
        val articleView = preloadIntoView(context, url, headers)
        sharedArticleView = null

        if (articleView.isPaused()) {
            articleView.onResume()
        }
        return articleView
    }

    fun setSharedArticleView(view: LiveView) {
        // A view that is already shared is kept, and the argument is ignored.
        if (sharedArticleView != null) return
        sharedArticleView = view
    }

    fun removeQueuedUrls(urls: Set<String>) {
        // Raw URLs are rewritten first to match the queue's entries; a dark-mode change since
        // queuing makes them no longer match.
        pendingUrls.removeAll(urls.map { buildPreloadUrl(it, true) })
    }

    fun clearAll() {
        pendingUrls.clear()
        try {
            getOrCreateWebView()?.clearCache(true)
            // The client is detached before destroy, so no callbacks reach it during teardown.
            sharedArticleView?.webViewClient = null
            sharedArticleView?.destroy()
            sharedArticleView = null
        } catch (t: Exception) {
            VkTracker.logException(t)
        }
    }

    fun isDarkMode(): Boolean {
        return Preference.getBoolean("web_cache", "is_dark_mode")
    }

    fun setDarkMode(isDarkMode: Boolean) {
        Preference.putBoolean("web_cache", "is_dark_mode", isDarkMode)
    }

    /**
     * Example: for "a?id=1" with dark mode off and isPreload true, the result is
     * "a?id=1&web_view=1&preload=1&audio_bridge=1".
     */
    fun buildPreloadUrl(url: String, isPreload: Boolean): String {
        val uri = Uri.parse(url).buildUpon()

        uri.appendQueryParameter("web_view", "1")

        if(isDarkMode()) {
            uri.appendQueryParameter("dark", "1")
        }

        if(isPreload) {
            uri.appendQueryParameter("preload", "1")
        }

        uri.appendQueryParameter("audio_bridge", "1")

        return uri.build().toString()
    }

    private fun addLoadedUrl(url: String) {
        // Trims to 10 before adding, so the queue holds at most 11 URLs, with the oldest dropped
        // first.
        while (loadedUrls.size > 10) {
            loadedUrls.poll()
        }
        loadedUrls.offer(url)
    }

    private fun cancelTimeout() {
        timeoutHandler.removeMessages(0)
    }

    private fun setFailed(failed: Boolean) {
        this.hasError = true
    }

    // Receives preload status messages; does nothing with them
    private fun onPreloadFinished(s: String) {}

    private fun triggerPreload() {
        startNextPreload()
    }
}
