package com.vk.core.util

import android.app.DownloadManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import java.util.Collections

/**
 * Files saved through the system DownloadManager into the public Downloads folder. The ids of
 * the downloads started here are kept until DownloadBroadcastReceiver hands the finished file back
 * (handleCompletedDownload), which lets the media scanner index it.
 */
object DownloadUtils {
    @JvmField
    val pendingDownloads: MutableSet<Long> = Collections.synchronizedSet(HashSet<Long>())

    @JvmStatic
    fun download(context: Context, name: String, url: String) {
        val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        pendingDownloads.add(manager.enqueue(request))
    }

    @JvmStatic
    fun downloadFile(context: Context, name: String, url: String) = download(context, name, url)

    @JvmStatic
    fun handleCompletedDownload(context: Context, localUri: String?) {
        val path = Uri.parse(localUri ?: return).path ?: return
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
