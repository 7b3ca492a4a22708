/*
 * Hosts the support web app inside VkUiFragment, keeping support pages in the web view and passing
 * every other link to LinkRouter. A JsBridge subclass gives the page a secret and an access token
 * from the launch arguments, falling back to the current AuthSession when they are empty. The
 * companion builds the support URL with the language and any query parameters copied from a passed
 * URL, and it opens the fragment standalone when a login is given. onResume and onPause open and
 * close the support section of AppUseTime.
 */
package com.vk.webapp

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.vk.common.links.LinkRouter
import com.vk.navigation.Navigator
import com.vk.stats.AppUseTime
import sova.x.LangUtils
import sova.x.auth.AuthSession

class HelpFragment : VkUiFragment() {

    /**
     * Assigned in onCreate, so reading webAppBridge before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var androidBridge : WebAppBridge

    override val webAppBridge: WebAppBridge
        get() = androidBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        androidBridge = ArgumentTokenProvider()
    }

    /**
     * Support pages return false and are not handled here; any other URL is opened through
     * LinkRouter and reported as handled.
     */
    override fun handleUrl(url: String): Boolean {
        if (isSupportUrl(url)) {
            return false
        }
        // ссылки вне поддержки отдаём обработчику ссылок
        LinkRouter.openLink(context, url)
        return true
    }

    private fun isSupportUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host?.toLowerCase() ?: return false
        val path = uri.path ?: return false
        return "https".equals(uri.scheme, ignoreCase = true) &&
                (host == "static.vkontakte.com" || host == "static.vk.com") &&
                path.startsWith("/support")
    }

    override fun onPause() {
        super.onPause()
        AppUseTime.closeSection(AppUseTime.Section.support)
    }

    override fun onResume() {
        super.onResume()
        AppUseTime.openSection(AppUseTime.Section.support)
    }

    /**
     * An inner class so it can read the fragment arguments; it is created in onCreate, where they
     * are available.
     */
    inner class ArgumentTokenProvider : JsBridge() {

        private val secret : String
        private val accessToken : String

        init {
            // без аргументов берём данные текущего аккаунта
            val s = arguments.getString("secret")
            secret = if (TextUtils.isEmpty(s)) AuthSession.getCurrent().getSecret() else s
            val t = arguments.getString("accessToken")
            accessToken = if (TextUtils.isEmpty(t)) AuthSession.getCurrent().getAccessToken() else t
        }

        override fun getAppSecret(): String {
            return secret
        }

        /**
         * The page receives the access token through this getter.
         */
        override fun getAppId(): String {
            return accessToken
        }
    }

    companion object {
        @JvmStatic
        fun launchSupport(context: Context, login: String?, password: String?, url: String?) {
            val args = Bundle().apply {
                putString("accessToken", login)
                putString("secret", password)
                putString(VkUiFragment.URL_ARG_KEY, buildSupportUrl(url))
            }
            val route = Navigator(HelpFragment::class.java, args)
            if (login != null) {
                route.setStandalone(true)
            }

            route.open(context)
        }

        fun buildSupportUrl(username: String?): String {
            val b = Uri.Builder()
            b.scheme("https")
            b.authority(VkUiFragment.getHostUri())
            b.appendPath("support")
            b.appendEncodedPath("#")
            b.appendPath("support")
            b.appendQueryParameter("lang", LangUtils.getLanguage())
            if (!TextUtils.isEmpty(username)) {
                val uri = Uri.parse(username)
                for (key in uri.queryParameterNames) {
                    b.appendQueryParameter(key, uri.getQueryParameter(key))
                }
            }
            return b.build().toString()
        }
    }
}
