/*
 * Passes an ActionsInfo's text to Sharing as a link; its repost flags are not read here.
 */
package com.vk.sharing

import android.content.Context
import com.vk.sharing.action.ActionsInfo
import com.vk.sharing.attachment.AttachmentInfo

/**
 * Shares through the system's share sheet: `SharingManager.with(context).share(info).send()`.
 */
class SharingManager private constructor(private val context: Context) {

    private var info: ActionsInfo? = null

    fun share(info: ActionsInfo): SharingManager {
        this.info = info
        return this
    }

    fun send() {
        // If share was never called, info is null and the link put is null, so the shared text
        // extra is null.
        Sharing.from(context).withAttachment(AttachmentInfo.Builder(AttachmentInfo.TYPE_LINK).put("link", info?.text).build()).share()
    }

    companion object {
        @JvmStatic
        fun with(context: Context): SharingManager = SharingManager(context)
    }
}
