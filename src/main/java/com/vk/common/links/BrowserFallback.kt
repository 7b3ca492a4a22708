package com.vk.common.links

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The last way to open a link: the device's browser (as a custom tab when the setting is on).
 */
object BrowserFallback {
    /** False when nothing on the device can open the link. */
    @JvmStatic
    fun openInBrowser(context: Context, uri: Uri): Boolean {
        val intent = AwayLinkHandler.applyCustomTabs(Intent(Intent.ACTION_VIEW, uri))
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
