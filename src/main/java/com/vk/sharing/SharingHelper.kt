/*
 * Wraps a bare link as a TYPE_LINK attachment; with no "file" value, Sharing.share sends it as
 * plain text.
 */
package com.vk.sharing

import android.content.Context
import com.vk.sharing.attachment.AttachmentInfo

/**
 * Shortcuts to the share sheet (Sharing).
 */
object SharingHelper {
    @JvmStatic
    fun shareLink(context: Context, link: String) {
        Sharing.from(context).withAttachment(AttachmentInfo.Builder(AttachmentInfo.TYPE_LINK).put("link", link).build()).share()
    }
}
