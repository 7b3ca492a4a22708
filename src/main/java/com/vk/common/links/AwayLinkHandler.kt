/*
 * Opens links that were not handled in the app. Depending on the options, it either shows a link
 * in a validation screen or resolves an external target, wraps links outside vk.com in the
 * m.vk.com away redirect, and launches a matching app or a browser. openUrl parses a string and
 * hands off to openUri. openUri in turn calls buildAwayUri, then applyCustomTabs, which adds
 * custom-tabs extras to a view intent when the preference allows. openShareScreen is a separate
 * entry point that hands plain text to the share screen.
 */
package com.vk.common.links

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager

import com.vk.core.network.Network
import com.vk.core.util.AppPreferences
import com.vk.core.util.ToastUtils

import java.util.HashSet
import java.util.Random

import sova.x.LinkRedirActivity
import sova.x.MainActivity
import sova.x.R
import sova.x.SendActivity
import sova.x.VKApplication
import sova.x.ValidationActivity
import sova.x.mods.SOVA
import sova.app.utils.L

class AwayLinkHandler {

    companion object {
        /**
         * These are query names that buildAwayUri sets itself. Copies of them in awayParams are
         * skipped, so they cannot repeat or override the built values.
         */
        private val preservedParams: HashSet<String> = hashSetOf("to", "utf", "away_token")

        @JvmStatic
        @JvmOverloads
        fun openUrl(context: Context, linkUrl: String, options: LinkRouter.LinkOptions, awayParams: Bundle? = null) {
            val uri = Uri.parse(linkUrl)
            openUri(context, uri, options, awayParams)
        }

        fun openUri(context: Context, linkUriOriginal: Uri, options: LinkRouter.LinkOptions, awayParams: Bundle? = null) {
            var linkUri = linkUriOriginal

            // When trackOpen is set, the link is not opened at all.
            if (options.trackOpen) {
                return
            }

            // showError sends the link into ValidationActivity instead of opening it externally.
            if (options.showError) {
                val validationActivity = Intent(context, ValidationActivity::class.java)
                validationActivity.putExtra("url", linkUri.toString())
                var ctx = context
                var activity = (ctx as? Activity)
                // Unwraps ContextWrapper layers until an Activity is found. This way a
                // device_token extra on the launching activity's intent is passed along even when
                // the given context is a wrapper.
                while (activity == null && ctx is ContextWrapper) {
                    ctx = ctx.baseContext
                    activity = (ctx as? Activity)
                }
                if (activity != null && activity.intent != null) {
                    if (activity.intent.hasExtra("device_token")) {
                        validationActivity.putExtra("device_token", activity.intent.getStringExtra("device_token"))
                    }
                }
                context.startActivity(validationActivity)
                return
            }

            L.e("vk", "unrecognized link: " + linkUri)
            val linkString = linkUri.toString()
            if (!hasUriScheme(linkString)) {
                linkUri = Uri.parse(prepareVKLinkScheme(linkString))
            }
            // check for invalid links, like "vk://ya.ru"
            if (LinkRouter.isVkScheme(linkUri)) {
                // Of the app-scheme links, only the m.vk.com host goes on, rewritten to http. Any
                // other host stops here and nothing is opened.
                if ("m.vk.com" != linkUri.authority) {
                    return
                }
                linkUri = linkUri.buildUpon().scheme("http").build()
            }
            val awayUri = if (LinkRouter.isVkAuthority(linkUri)) {
                // links to the VK authority are opened without the away redirect
                linkUri.buildUpon().scheme("https").build()
            } else {
                buildAwayUri(linkUri, awayParams)
            }
            val found = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, awayUri), 0)
            // With at most two handlers, the first one outside the excluded package is launched
            // explicitly. With none, more than two, or only that package, the browser fallback
            // takes over, and a toast reports if it fails.
            if (found != null && found.size <= 2) {
                val intent = Intent(Intent.ACTION_VIEW, awayUri)
                for (info in found) {
                    if ("com.vkontakte.android" != info.activityInfo.packageName) {
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        // forAway is false here, so the extras are added without the handler
                        // comparison.
                        applyCustomTabs(intent, false)
                        context.startActivity(intent)
                        return
                    }
                }
            }
            if (!BrowserFallback.openInBrowser(context, awayUri)) {
                ToastUtils.showToast(R.string.error_browser)
            }
        }

        /** A link with a scheme ("https://...", "vk://...") is taken as it is. */
        private fun hasUriScheme(link: String): Boolean = Uri.parse(link).scheme != null

        /** A link without a scheme is read as one of the app's own (vk://host/path). */
        private fun prepareVKLinkScheme(link: String): String = "vk://" + link.trimStart('/')

        @JvmStatic
        fun openShareScreen(context: Context, text: String) {
            // When the caller is the task root, MainActivity is started before SendActivity.
            if (context is Activity && context.isTaskRoot) {
                context.startActivity(Intent(context, MainActivity::class.java))
            }
            // The text is passed as EXTRA_TEXT with type text/plain, along with an _internal flag
            // set to true.
            context.startActivity(Intent(context, SendActivity::class.java).putExtra(Intent.EXTRA_TEXT, text).putExtra("_internal", true).setType("text/plain"))
        }

        @JvmStatic
        @JvmOverloads
        fun applyCustomTabs(i: Intent, forAway: Boolean = true): Intent {
            // The preference defaults to true, so custom-tabs extras are added unless it has been
            // turned off.
            val useCustomTabs = PreferenceManager.getDefaultSharedPreferences(VKApplication.appContext).getBoolean("useChromeCustomTabs", true)
            if (useCustomTabs) {
                if (forAway) {
                    // a random http host resolves to the default browser; compare it with the handler of the target link
                    val random = Random()
                    // nextInt(10) + 10 gives a host of 10 to 19 letters, each 'a' plus a value
                    // from 0 to 25.
                    val nameData = CharArray(random.nextInt(10) + 10)
                    for (index in nameData.indices) {
                        nameData[index] = 'a' + random.nextInt(26)
                    }
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://" + String(nameData) + "/"))
                    val appContext = VKApplication.appContext
                    val resolve = intent.resolveActivity(appContext.packageManager)

                    var data = i.dataString
                    // The authority matches vk.com itself or any host ending in .vk.com. It is
                    // lowercased first for the suffix test.
                    if (i.data.authority.toLowerCase().endsWith(".vk.com") || i.data.authority.equals("vk.com", ignoreCase = true)) {
                        // for vk.com away links the target is the "to" parameter
                        if (i.data.path.startsWith("/away") && i.data.getQueryParameter("to") != null) {
                            data = i.data.getQueryParameter("to")
                        }
                    }
                    val targetIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                    val appContext2 = VKApplication.appContext
                    val resolve2 = targetIntent.resolveActivity(appContext2.packageManager)
                    // The test compares ComponentName values. If the target has no handler, or has
                    // the same handler as the random link, the intent goes on to get custom-tabs
                    // extras.
                    if (resolve2 != null && resolve2 != resolve) {
                        // the target has its own handler, so custom tabs are skipped
                        return i
                    }
                }
                // The SESSION extra is present but null. This is how the custom-tabs protocol
                // recognises a request that has no bound session.
                i.putExtra("android.support.customtabs.extra.SESSION", null as Parcelable?)
                i.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", VKApplication.appContext.resources.getColor(R.color.header_blue))
                i.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
                val qi = Intent(VKApplication.appContext, LinkRedirActivity::class.java)
                qi.action = Intent.ACTION_SEND
                // The action button shows the share icon. When tapped, it fires a PendingIntent
                // that starts LinkRedirActivity with ACTION_SEND.
                val bitmap = (VKApplication.appContext.resources.getDrawable(R.drawable.abc_ic_menu_share_mtrl_alpha) as BitmapDrawable).bitmap
                val plusItem = Bundle()
                plusItem.putParcelable("android.support.customtabs.customaction.ICON", bitmap)
                plusItem.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", PendingIntent.getActivity(VKApplication.appContext, 0, qi, 0))
                plusItem.putString("android.support.customtabs.customaction.DESCRIPTION", VKApplication.appContext.getString(R.string.sys_share_link))
                i.putExtra("android.support.customtabs.extra.ACTION_BUTTON_BUNDLE", plusItem)
            }
            return i
        }

        @JvmStatic
        fun buildAwayUri(uri: Uri, awayParams: Bundle?): Uri {
            // The link is returned unchanged when SOVA.disableAway() is true or when a network
            // proxy is set.
            return if (SOVA.disableAway()) {
                uri
            } else {
                val proxyHost = Network.getInstance().proxy()
                if (proxyHost != null) {
                    uri
                } else {
                    val builder = Uri.Builder().scheme("https").authority("m.vk.com").path("/away").appendQueryParameter("to", uri.toString()).appendQueryParameter("utf", "1")
                    if (awayParams != null) {
                        val iter = awayParams.keySet().iterator()
                        while (iter.hasNext()) {
                            val param = iter.next()
                            if (!preservedParams.contains(param)) {
                                builder.appendQueryParameter(param, awayParams.getString(param))
                            }
                        }
                    }
                    // The stored away token is appended last, and only when it is not empty.
                    val token = AppPreferences.getAwayToken()
                    if (token.isNotEmpty()) {
                        builder.appendQueryParameter("away_token", token)
                    }
                    builder.build()
                }
            }
        }
    }
}
