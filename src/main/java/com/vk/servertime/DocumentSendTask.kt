package com.vk.servertime

import android.content.Context

import com.vk.lifecycle.ActivityTracker
import com.vk.core.util.AppContextHolder
import com.vk.sharing.Sharing
import com.vk.sharing.attachment.AttachmentFactory
import sova.api.Document
import sova.x.auth.AuthSession
import sova.x.upload.DocumentUploadTask
import sova.x.upload.UploadManager

internal class DocumentSendTask
    (
        private val share: Boolean,
        private val path: String
) : Runnable {

    override fun run() {
        val settings = AuthSession.getInstance()
        // Without an authorized session the file is neither shared nor uploaded.
        if (!settings.isAuthorized()) {
            return
        }

        // Falls back to the application context when no activity is available
        val context: Context = ActivityTracker.currentActivity() ?: AppContextHolder.appContext
        // Sharing attaches the file as a zip document. Otherwise it is uploaded to the user's
        // documents.
        if (share) {
            val doc = Document()
            doc.url = path
            doc.ext = "zip"
            val attach = AttachmentFactory.create(doc, true)
            Sharing.from(context)
                    .withAttachment(attach)
                    .share()
        } else {
            UploadManager.enqueue(context, DocumentUploadTask(context, path, settings.getUserId(), false))
        }
    }
}
