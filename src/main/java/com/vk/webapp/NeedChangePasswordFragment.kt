/*
 * Opens the security web page for a given security issue code inside VkUiFragment. The page can
 * then start ChangePasswordActivity through a JavaScript bridge method, and ChangePasswordBuilder
 * puts the built URL into the navigator arguments.
 */
package com.vk.webapp

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.vk.navigation.Navigator
import com.vk.navigation.ScreenMarker
import sova.x.ChangePasswordActivity
import sova.x.LangUtils

class NeedChangePasswordFragment : VkUiFragment(), ScreenMarker {

    class ChangePasswordBuilder(code: String) : Navigator(NeedChangePasswordFragment::class.java) {
        init {
            args.putString(VkUiFragment.URL_ARG_KEY, buildSecurityUrl(code))
        }
    }

    /**
     * The same bridge instance is always returned by webAppBridge.
     */
    private val bridge = ChangePasswordBridge()

    override val webAppBridge: WebAppBridge
        get() = bridge

    private inner class ChangePasswordBridge : JsBridge() {
        /**
         * Page JavaScript calls this as VKWebAppChangePassword; the argument is ignored, and the
         * call returns without effect if the fragment has no context.
         */
        @JavascriptInterface
        fun VKWebAppChangePassword(allowed: String?) {
            val context = getContext() ?: return
            disableResumeOnPause(false)
            val intent = Intent(context, ChangePasswordActivity::class.java)
            context.startActivity(intent)
        }
    }

    companion object {
        private fun buildSecurityUrl(securityIssue: String?): String {
            val b = Uri.Builder()
            b.scheme("https")
            b.authority(VkUiFragment.getHostUri())
            b.appendPath("security")
            b.appendEncodedPath("#")
            b.appendQueryParameter("lang", LangUtils.getLanguage())
            b.appendQueryParameter("security_issue", securityIssue)
            return b.build().toString()
        }
    }
}
