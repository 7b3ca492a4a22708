/*
 * Declares both sides of the attachments block. AttachmentsPresenter is a PostingView typed on
 * AttachmentsEditor, so it is bound to and unbound from the root view like the other parts.
 * AttachmentsEditor owns the attachment list, checks per attachment kind whether an item is
 * already attached, and builds pending video and geo attachments. PostingFragment pairs an
 * AttachmentsPresenterImpl with an AttachmentsController and links them through setCallback.
 */
package com.vk.newsfeed.posting

import com.vk.dto.common.GeoLocation
import sova.api.Document
import sova.api.VideoFile
import sova.x.attachments.Attachment
import sova.x.attachments.GeoAttachment
import sova.x.attachments.PendingDocumentAttachment
import sova.x.attachments.PendingVideoAttachment
import sova.x.attachments.PhotoAttachment
import sova.x.audio.MusicTrack
import sova.x.ui.AttachmentsEditorView

interface AttachmentsContract {
    interface AttachmentsPresenter : PostingViewContracts.PostingView<AttachmentsEditor> {
        fun getAttachments(): List<Attachment>

        fun addAttachment(attac: Attachment)

        fun removeAttachment(attac: Attachment)

        fun hasAttachments(): Boolean

        fun setAttachmentState(state: Int)
    }

    interface AttachmentsEditor : PostingViewContracts.PostingPresenter, PostingBaseContract.PostingPresenter,
            AttachmentsEditorView.AttachmentsEditorCallback {

        val attachments: List<Attachment>
        /**
         * Marked override because a supertype already declares it, so one count serves every
         * contract this interface joins.
         */
        override fun getAttachmentCount(): Int
        fun canAddAttachment(): Boolean

        fun hasLinkAttachment(): Boolean

        fun hasPollAttachment(): Boolean

        fun hasMarketAttachment(): Boolean

        fun hasPhotoAttachment(photo: PhotoAttachment): Boolean

        /**
         * Takes a nullable video, so callers may pass an unresolved one.
         */
        fun hasVideoFile(id: VideoFile?): Boolean

        fun hasDocument(doc: Document): Boolean

        fun hasPendingDocument(doc: PendingDocumentAttachment): Boolean

        fun hasMusicTrack(musicTrack: MusicTrack): Boolean

        fun hasPhotoUrl(url: String?): Boolean

        /**
         * Nullable result: callers must cope with a file path that yields no pending video.
         */
        fun createPendingVideo(filePath: String): PendingVideoAttachment?

        fun addAttachment(attac: Attachment)

        fun createGeoAttachment(location: GeoLocation, address: String?): GeoAttachment

        override fun notifyCountChanged()

        fun onPollAttachmentClick()
    }
}
