/*
 * Opens the reports web page and passes what is being reported as URL query parameters. It answers
 * the page's auth-token request through its own bridge. ReportFragmentBuilder assembles the URL
 * one parameter at a time and keeps it stored in the launch arguments under URL_ARG_KEY.
 */
package com.vk.webapp

import android.net.Uri
import android.webkit.JavascriptInterface
import com.vk.navigation.FragmentLauncher
import org.json.JSONException
import org.json.JSONObject
import sova.x.Density

class ReportFragment : VkUiFragment() {
    private val JSBridge: WebAppBridge = ReportJsBridge()

    override val webAppBridge: WebAppBridge
        get() = JSBridge

    private inner class ReportJsBridge : JsBridge() {

        /**
         * Overrides the inherited handler so the page receives a VKWebAppAccessTokenReceived event
         * built here.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        override fun VKWebAppGetAuthToken(jsonParams: String) {
            val payload = JSONObject()
            payload.put("access_token", getAppId())
            sendEvent("VKWebAppAccessTokenReceived", payload)
        }
    }

    companion object

    class ReportFragmentBuilder : FragmentLauncher(ReportFragment::class.java) {
        /**
         * The "#" is appended as an already-encoded segment, so every later query parameter is
         * written after it, e.g. .../reports/#?lang=en&type=spam.
         */
        private var uri = Uri.Builder().scheme("https")
                .authority(VkUiFragment.getHostUri())
                .appendPath("reports")
                .appendEncodedPath("#")
                .appendQueryParameter("lang", Density.language())
                .build()

        /**
         * Stores the base URL at once, so a launcher with no with* calls still carries a URL.
         */
        init {
            putUriArgument()
        }


        /**
         * Each with* method appends one parameter to the current uri and then re-stores the whole
         * URL. Calling the same method twice adds the key twice.
         */
        fun withType(type: String): ReportFragmentBuilder {
            uri = uri.buildUpon().appendQueryParameter("type", type).build()
            putUriArgument()
            return this
        }

        fun withUserId(userId: Int): ReportFragmentBuilder {
            uri = uri.buildUpon().appendQueryParameter("user_id", userId.toString()).build()
            putUriArgument()
            return this
        }

        fun withOwnerId(ownerId: Int): ReportFragmentBuilder {
            uri = uri.buildUpon().appendQueryParameter("owner_id", ownerId.toString()).build()
            putUriArgument()
            return this
        }

        fun withItemId(itemId: Int): ReportFragmentBuilder {
            uri = uri.buildUpon().appendQueryParameter("item_id", itemId.toString()).build()
            putUriArgument()
            return this
        }

        fun withAppId(appId: Int): ReportFragmentBuilder {
            uri = uri.buildUpon().appendQueryParameter("app_id", appId.toString()).build()
            putUriArgument()
            return this
        }

        fun withAdData(adData: String): ReportFragmentBuilder {
            uri = uri.buildUpon().appendQueryParameter("ad_data", adData).build()
            putUriArgument()
            return this
        }

        fun withRef(ref: String): ReportFragmentBuilder {
            uri = uri.buildUpon().appendQueryParameter("ref", ref).build()
            putUriArgument()
            return this
        }

        /**
         * Overwrites the previous value each time, so the arguments always hold the latest URL.
         */
        private fun putUriArgument() {
            args.putString(VkUiFragment.URL_ARG_KEY, uri.toString())
        }
    }
}
