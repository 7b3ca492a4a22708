/*
 * Runs an OAuth login in a WebView built off-screen and reports the result to an AuthCallback.
 * Builder gathers options, and start creates a hidden WebView with JavaScript on, runs onLoad and
 * loads the URL, with Client watching each navigation. Given a container, the first finished page
 * is added to it and faded in; otherwise the view stays detached. On the blank-page redirect or a
 * load error, Client reports to the callback, removes an attached view, calls onClose and destroys
 * the WebView.
 */
package com.vk.webapp.helpers

import android.annotation.TargetApi
import android.content.Context
import android.net.Uri
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

object WebViewLoader {
    @JvmStatic
    fun builder(context: Context, uri: Uri): Builder {
        return Builder(context, uri)
    }

    /**
     * Clients are detached before destroy, so the view no longer references Client or the chrome
     * client.
     */
    private fun finish(view: WebView?) {
        view?.webChromeClient = null
        view?.webViewClient = null
        view?.destroy()
    }

    private fun openWebView(context: Context, uri: Uri, attachToContainer: Boolean, container: ViewGroup?, callback: AuthCallback?, onLoad: (() -> Unit)?, onClose: (() -> Unit)?) {
        val view = WebView(context)
        onLoad?.invoke()
        // Hidden until onPageFinished attaches it; a view that is never attached stays invisible.
        view.visibility = View.GONE
        view.webViewClient = Client(attachToContainer, container, view, callback, onClose)
        view.webChromeClient = WebChromeClient()
        val settings = view.settings
        settings.javaScriptEnabled = true
        view.loadUrl(uri.toString())
    }

    class Builder(private val context: Context, private val uri: Uri) {
        private var attachToContainer: Boolean = false
        private var container: ViewGroup? = null
        private var callback: AuthCallback? = null
        private var onLoad: (() -> Unit)? = null
        private var onClose: (() -> Unit)? = null

        fun setContainer(container: ViewGroup?): Builder {
            // A null container is ignored, so an earlier non-null one stays in effect.
            if (container != null) {
                this.attachToContainer = true
                this.container = container
            }
            return this
        }

        fun setCallback(callback: AuthCallback?): Builder {
            this.callback = callback
            return this
        }

        fun setOnLoad(callback: (() -> Unit)?): Builder {
            this.onLoad = callback
            return this
        }

        fun setOnClose(callback: (() -> Unit)?): Builder {
            this.onClose = callback
            return this
        }

        fun start() {
            openWebView(context, uri, attachToContainer, container, callback, onLoad, onClose)
        }
    }


    class Client(private val attachToContainer: Boolean, private val container: ViewGroup?, private val webView: WebView, private val callback: AuthCallback?, private val onClose: (() -> Unit)?) : WebViewClient() {
        /**
         * Stops the view being added again when later pages finish, and tells dismissView whether
         * there is anything to remove.
         */
        private var pageAttached: Boolean = false

        override fun onPageFinished(view: WebView?, url: String?) {
            if (attachToContainer && container != null) {
                if (!pageAttached) {
                    container.addView(webView)
                    if (webView.layoutParams == null) {
                        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    } else {
                        webView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                        webView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    webView.visibility = View.VISIBLE
                    webView.alpha = 0f
                    // Starts 12% of the container height lower, e.g. 120 px for a 1000 px
                    // container, then slides up while fading in over 250 ms.
                    webView.translationY = container.height * 0.12f
                    webView.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .setDuration(250)
                            .start()
                    pageAttached = true
                    return
                }
                return
            }
        }

        /**
         * A null request becomes the string "null", which parses with no host and is left to the
         * WebView.
         */
        @TargetApi(21)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = handleRedirect(request?.url.toString())

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = handleRedirect(url)

        // Intercepts the OAuth redirect and reports the token or the error to the callback
        private fun handleRedirect(url: String?): Boolean {
            val resultUri = Uri.parse(url)
            // Only the OAuth blank-page redirect is consumed; every other URL returns false so the
            // WebView loads it.
            if ("oauth.vk.com" == resultUri.host && "/blank.html" == resultUri.path) {
                // The result sits in the fragment, so each # becomes ? to let getQueryParameter
                // read it: a fragment of access_token=abc&expires_in=0 yields abc.
                val fragmentUri = Uri.parse(url?.replace('#', '?'))
                val accessToken = fragmentUri.getQueryParameter("access_token")
                if (accessToken != null) {
                    callback?.onToken(accessToken)
                } else {
                    val errorDescription = fragmentUri.getQueryParameter("error_description")
                    val errorReason = fragmentUri.getQueryParameter("error_reason")
                    val error = fragmentUri.getQueryParameter("error")
                    // Arguments follow the interface order: description, then error as the type,
                    // then reason; any may be null.
                    callback?.onError(errorDescription, error, errorReason)
                }
                dismissView(webView)
                return true
            }
            return false
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Reports connection_lost for any resource error raised here, then tears the view
            // down.
            callback?.onError("connection_lost", null, null)
            dismissView(view)
        }

        private fun dismissView(view: WebView?) {
            // Removal happens only if onPageFinished attached the view; onClose runs either way,
            // before finish destroys it.
            if (pageAttached) {
                container?.removeView(view)
            }
            onClose?.invoke()
            finish(view)
        }
    }
}
