/*
 * Completion listener for media scans started from gallery activity results; it ignores every
 * result.
 */
package com.vk.newsfeed.posting.attachments.gallery

import android.media.MediaScannerConnection
import android.net.Uri

internal object MediaScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {}

}
