package com.vk.sharing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import com.vk.sharing.action.ActionsInfo
import com.vk.sharing.attachment.AttachmentInfo
import java.io.File

/**
 * Shares an attachment through the system's share sheet:
 * `Sharing.from(context).withAttachment(info).share()`. A link goes as text, a file on this device
 * through the app's file provider.
 */
class Sharing private constructor(private val context: Context) {

    private var attachment: AttachmentInfo? = null
    private var actions: ActionsInfo? = null
    private var externalApps = true

    fun withAttachment(attachment: AttachmentInfo): Sharing {
        this.attachment = attachment
        return this
    }

    /** What goes with the shared item: its text travels as the share's subject. */
    fun withActions(actions: ActionsInfo): Sharing {
        this.actions = actions
        return this
    }

    /** Whether other apps are offered too (true, the default) or only this app's own share target. */
    fun withExternalApps(enabled: Boolean): Sharing {
        this.externalApps = enabled
        return this
    }

    fun share() {
        val send = Intent(Intent.ACTION_SEND)
        val file = attachment?.getString("file")
        if (file != null) {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", File(file))
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment?.getString("ext"))
            send.setType(mime ?: "application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            send.setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, attachment?.getString("link"))
        }
        actions?.text?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        if (!externalApps) {
            send.setPackage(context.packageName)
        }
        val chooser = Intent.createChooser(send, null)
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    companion object {
        @JvmStatic
        fun from(context: Context): Sharing = Sharing(context)
    }
}
