package com.vk.core.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opening an address in the app that handles it, or saving the file behind it.
 */
object LinkUtils {
    /** False when no app on the device opens the address. */
    @JvmStatic
    fun tryOpenUri(context: Context, uri: Uri): Boolean {
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun openUrl(context: Context, url: String) {
        tryOpenUri(context, Uri.parse(url))
    }

    @JvmStatic
    fun downloadFile(context: Context, name: String, url: String) = DownloadUtils.download(context, name, url)
}
