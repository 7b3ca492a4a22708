/*
 * Hosts the profile editing web page in a VkUiFragment and swaps in its own JavaScript bridge.
 * onCreate points the fragment at https on the host URI, with path profile and a lang query
 * parameter. The page then calls the bridge either to finish with a success result or to fetch an
 * auth token.
 */
package com.vk.webapp

import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.vk.navigation.FragmentLauncher
import com.vk.webapp.helpers.WebViewLoader
import sova.x.Density

class VkUiProfileEditFragment : VkUiFragment() {
    private val jsBridge = ProfileEditJsBridge()

    /**
     * Overrides the parent's bridge, so the base fragment talks to this fragment's
     * ProfileEditJsBridge rather than a plain one.
     */
    override val webAppBridge: WebAppBridge
        get() = this.jsBridge

    inner class ProfileEditJsBridge : VkUiFragment.JsBridge() {
        @JavascriptInterface
        fun VKWebAppProfileEditSuccess(params: String) {
            // Returns result code -1, which is Android's RESULT_OK, to the launching screen before
            // closing the activity.
            getActivity().setResult(-1)
            getActivity().finish()
        }

        @JavascriptInterface
        override fun VKWebAppGetAuthToken(appId: String) {
            // Unlike the base version, this one also hands the container to the loader. Work is
            // posted to the web view because JavaScript interface calls arrive on a background
            // thread.
            val web = webView
            if (web != null) {
                web.post(Runnable {
                    if (context != null) {
                        WebViewLoader.builder(context!!, buildAuthUri(appId))
                                .setContainer(container)
                                .setCallback(tokenListener)
                                .start()
                    }
                })
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUrl(Uri.Builder().scheme("https")
                .authority(VkUiFragment.Companion.getHostUri())
                .appendPath("profile")
                .appendQueryParameter("lang", Density.language())
                .build()
                .toString())
    }

    /**
     * Launcher entry point that opens this fragment class.
     */
    class ProfileEditNavigator : FragmentLauncher(VkUiProfileEditFragment::class.java)
}
