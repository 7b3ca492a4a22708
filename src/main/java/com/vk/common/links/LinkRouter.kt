/*
 * Routes a URL string to the first in-app handler that accepts it, falling back to an external
 * view or AwayLinkHandler. resolveLink tries UriRouter routes in a fixed order, each only if every
 * earlier one declined, and records whether any accepted. The public openLink and tryOpenLink
 * overloads differ only in the LinkOptions and listener they pass. The domain and scheme checks
 * are exposed so other code can classify a Uri the same way.
 */
package com.vk.common.links

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.ToastUtils
import sova.x.R

class LinkRouter {
    companion object {
        /**
         * Must match the whole host, so "m.vk.com" and "vkontakte.ru" pass while "vk.cc" does not.
         */
        private val domainRegex = "([a-z0-9-]+\\.)*(vk|vkontakte)\\.(com|ru|me)".toRegex()
        /**
         * The listener supplied here calls AwayLinkHandler.openUrl when a route reports success,
         * unless trackOpen is set.
         */
        @JvmStatic
        @JvmOverloads
        fun openLink(context: Context, url: String, fragmentParams: Bundle? = null) = openLinkWithOptions(context, url, LinkOptions(), fragmentParams)
        /**
         * Uses default options and returns whether the link was handled. onFinish is only called
         * here when the fallback path runs.
         */
        fun openLink(context: Context, url: String, listener: LinkListener?) = resolveLink(context, url, LinkOptions(), null, listener)
        @JvmStatic
        fun tryOpenLink(context: Context, url: String, options: LinkOptions, listener: LinkListener?) = resolveLink(context, url, options, null, listener)

        private fun openLinkWithOptions(context: Context, url: String, options: LinkOptions, fragmentParams: Bundle? = null) {
            resolveLink(context, url, options, fragmentParams, object : LinkListener {
                override fun onSuccess() {
                    // With trackOpen set, success only notifies and nothing is opened here.
                    if (!options.trackOpen) {
                        AwayLinkHandler.openUrl(context, url, options, fragmentParams)
                    }
                }

                override fun onError(error: Throwable) {
                }

                override fun onFinish() {
                }
            })
        }

        @JvmStatic
        fun isVkUri(uri: Uri) = uri.host?.isNotEmpty() == true && domainRegex.matches(uri.host!!.toLowerCase())
        /**
         * Unlike isVkUri this checks the authority, so "vk.com:443" fails. A null authority
         * becomes the string "null", which never matches.
         */
        fun isVkAuthority(uri: Uri) = domainRegex.matches(uri.authority.toString().toLowerCase())
        @JvmStatic
        fun isVkScheme(uri: Uri) = uri.scheme == "vk" || uri.scheme == "vkontakte"

        private fun resolveLink(context: Context, url: String, options: LinkOptions, fragmentParams: Bundle? = null, listener: LinkListener?): Boolean {
            val vkWebUri = Uri.parse(url)
            // The first two routes see the URL as given, before any scheme is added.
            var handled = UriRouter.openHostLink(context, vkWebUri, options, listener)
            if (!handled) handled = UriRouter.openContactLink(context, url)
            // Adding a missing http scheme lets scheme-less input such as "vk.com/id1" parse with
            // a host for the later checks.
            val uri = Uri.parse(UriRouter.ensureHttpScheme(url))
            if (!handled) handled = UriRouter.openJobsLink(context, uri, options, listener, fragmentParams)
            if (!handled && uri.host == "vk.me") {
                handled = UriRouter.openProfileLink(context, uri, listener, options)
            }
            if (!handled && uri.host == "vk.cc") {
                handled = UriRouter.openHelpLink(context, uri)
            }
            if (!handled && (isVkUri(uri) || isVkScheme(uri))) handled = UriRouter.openUri(context, uri, listener, options)
            // Not handled by any route: open the link directly unless options.trackOpen is set
            if (!handled && !options.trackOpen) {
                if (!isVkAuthority(uri)) {
                    try {
                        // Starting the external activity can fail when nothing can view the URL.
                        // The catch shows a toast and logs the error instead of crashing.
                        context.startActivity(AwayLinkHandler.applyCustomTabs(Intent(Intent.ACTION_VIEW, AwayLinkHandler.buildAwayUri(uri, fragmentParams))))
                    } catch (e: Exception) {
                        ToastUtils.showToast(R.string.error_browser)
                        VkTracker.logException(e)
                    }
                } else {
                    // vk.com link
                    AwayLinkHandler.openUri(context, uri, options, fragmentParams)
                }
                // Called on both fallback branches, including after a failed activity start.
                listener?.onFinish()
                handled = true
            }
            return handled
        }
    }

    /**
     * Only trackOpen is read in this class. The other flags are carried through to the UriRouter
     * and AwayLinkHandler calls.
     */
    class LinkOptions(val forceBrowser: Boolean = false,
                      val trackOpen: Boolean = false,
                      val showError: Boolean = false)

}
