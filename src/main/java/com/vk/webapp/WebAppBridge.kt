/*
 * Bridges native code and a WebView. JavaScript calls VKWebAppGetAuthToken to start an OAuth token
 * flow, and native code sends results back as VKWebAppEvent custom events on the page window.
 * Setting webView also sets context, which the token flow needs. sendEvent wraps a type and data
 * into the detail object that dispatchEvent posts as JavaScript. The app id and secret come from
 * the current AuthSession when the bridge is built, and they sign the authorize URL.
 */
package com.vk.webapp

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.vk.core.extensions.runJavascript
import com.vk.webapp.helpers.AuthCallback
import com.vk.webapp.helpers.WebViewLoader
import org.json.JSONObject
import sova.api.ErrorMessages
import sova.x.auth.AuthSession

/**
 * Handles communication with the WebView through a JavaScript interface bridge.
 */
open class WebAppBridge {
    var context: Context? = null
        private set
    var webView: WebView? = null
        set(webView) {
            // Keeps context in step with the view. Assigning null clears context as well, so
            // posted work that checks it later stops.
            field = webView
            if (webView != null) {
                context = webView.getContext()
            } else {
                context = null
            }
        }
    /**
     * Both values are read once at construction, so a later session change does not reach this
     * bridge.
     */
    private val appId = AuthSession.current().getAppId()
    private val appSecret = AuthSession.current().getAppSecret()
    private var closeCallback: (() -> Unit)? = null

    fun setCloseCallback(closeCallback: (() -> Unit)?) {
        this.closeCallback = closeCallback
    }

    open fun getAppId(): String? {
        return appId
    }

    open fun getAppSecret(): String? {
        return appSecret
    }

    /**
     * The listener given to WebViewLoader. A token becomes VKWebAppAccessTokenReceived with
     * access_token, and an error becomes VKWebAppAccessTokenFailed.
     */
    val tokenListener = object : AuthCallback {

        override fun onToken(token: String) {
            val accessToken = JSONObject()
            accessToken.put("access_token", token)
            sendEvent("VKWebAppAccessTokenReceived", accessToken)
        }

        override fun onError(error: String?, description: String?, data: String?) {
            val errorDescription = JSONObject()
            // Only error is reported, under error_description, and unknown_error stands in when it
            // is null.
            errorDescription.put("error_description", error ?: "unknown_error")
            sendEvent("VKWebAppAccessTokenFailed", errorDescription)
        }
    }

    @JavascriptInterface
    open fun VKWebAppGetAuthToken(appId: String) {
        val mWebView = webView
        if (mWebView != null) {
            // JavaScript interface methods run off the main thread, so starting the loader is
            // posted to the view. Context is checked again inside, because the view may have been
            // cleared by then.
            mWebView.post(Runnable {
                if (context == null) {
                    return@Runnable
                }
                WebViewLoader.builder(context!!, buildAuthUri(appId))
                        .setCallback(tokenListener)
                        .start()
            })
        }
    }

    fun sendEvent(type: String, data: JSONObject) {
        // Builds detail as {type, data}; for example, sendEvent("X", JSONObject()) yields
        // {"type":"X","data":{}}.
        val detail = JSONObject()
        detail.put("type", type)
        detail.put("data", data)
        dispatchEvent(detail)
    }

    fun dispatchEvent(detail: JSONObject) {
        val event = JSONObject()
        event.put("detail", detail)
        // JSONObject.toString gives a JavaScript object literal, so the page receives
        // CustomEvent('VKWebAppEvent', {"detail":{...}}) and reads the payload from event.detail.
        val javascript = "window.dispatchEvent(new CustomEvent('VKWebAppEvent', $event));"
        if (webView != null) {
            // Posted to the view's thread. webView is read again inside because it may be set to
            // null before the runnable runs, and in that case the event is dropped.
            webView!!.post{
                if(webView != null) {
                    webView!!.runJavascript("javascript:$javascript")
                }
            }
        }
    }

    fun buildAuthUri(app: String): Uri {
        // app is a JSON string from the page. Invalid JSON throws JSONException, and a missing
        // app_id or scope becomes an empty string through optString.
        val json = JSONObject(app)
        val appId = json.optString("app_id")
        val scope = json.optString("scope")
        // mapOf keeps insertion order, so the query parameters and the signature string list the
        // keys in the same order.
        val params = mapOf(
                "client_id" to appId,
                "scope" to scope,
                "redirect_uri" to "https://oauth.vk.com/blank.html",
                "source_url" to webView?.url,
                "access_token" to getAppId(),
                "display" to "android",
                "revoke" to "1",
                "response_type" to "token",
                "v" to "5.83"
        )

        val builder = Uri.parse("https://oauth.vk.com/authorize").buildUpon()
        params.forEach { (k, v) ->
            builder.appendQueryParameter(k, v)
        }
        // Signature over the request path and its parameters, followed by the secret
        val signBase = StringBuilder("/authorize?")
        // Values go into the signature base as Kotlin string templates, so a null source_url
        // appears there as the text null.
        params.forEach { (k, v) ->
            signBase.append("$k=$v&")
        }
        // Removes the trailing ampersand, then appends the secret. If the map held only
        // client_id=7 and scope=x, the base would be /authorize?client_id=7&scope=x followed by
        // the secret.
        signBase.deleteCharAt(signBase.length - 1).append(getAppSecret())
        // The md5 of that base is added as sig, after all the other parameters.
        builder.appendQueryParameter("sig", ErrorMessages.md5(signBase.toString()))
        return builder.build()
    }

    companion object {

    }
}
