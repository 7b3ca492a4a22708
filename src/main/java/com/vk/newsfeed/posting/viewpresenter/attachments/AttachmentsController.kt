/*
 * Edits a post's attachment list, which is owned by the callbacks presenter and read afresh
 * through getAttachments on every access. Queries scan that list by type and identity, and
 * canAddAttachment compares its size with the listener's limit. The create methods build pending
 * video and geo attachments for the caller to add. addAttachment applies duplicate rules per type
 * before handing the item to callbacks, and the notify methods forward changes to the listener.
 */
package com.vk.newsfeed.posting.viewpresenter.attachments

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.vk.core.files.FileUtils
import com.vk.core.util.AppContextHolder
import com.vk.dto.common.GeoLocation
import com.vk.newsfeed.posting.AttachmentsContract
import com.vk.newsfeed.posting.PostingContract
import sova.api.Document
import sova.api.VideoFile
import sova.api.video.VideoSave
import sova.x.attachments.ArticleAttachment
import sova.x.attachments.Attachment
import sova.x.attachments.AudioAttachment
import sova.x.attachments.DocumentAttachment
import sova.x.attachments.GeoAttachment
import sova.x.attachments.LinkAttachment
import sova.x.attachments.MarketAttachment
import sova.x.attachments.PendingDocumentAttachment
import sova.x.attachments.PendingPhotoAttachment
import sova.x.attachments.PendingVideoAttachment
import sova.x.attachments.PhotoAttachment
import sova.x.attachments.PollAttachment
import sova.x.attachments.SnippetAttachment
import sova.x.attachments.VideoAttachment
import sova.x.audio.MusicTrack
import sova.x.auth.AuthSession
import sova.x.upload.UploadManager

class AttachmentsController(private val listener: PostingContract.PostingPresenterContract,
                            private val callbacks: AttachmentsContract.AttachmentsPresenter) : AttachmentsContract.AttachmentsEditor {

    /**
     * This value is not cached, so each has* call below makes its own linear scan of the current
     * list.
     */
    override val attachments: List<Attachment>
        get() = callbacks.getAttachments()

    override fun getAttachmentCount(): Int = attachments.size

    /**
     * With a limit of 10, nine attachments still allow one more and ten do not.
     */
    override fun canAddAttachment(): Boolean = getAttachmentCount() < listener.getMaxAttachments()

    override fun hasPhotoUrl(url: String?): Boolean = attachments.any {
        // && binds tighter than ||, so this matches either a posted photo by url or a pending
        // photo by path.
        it is PhotoAttachment && url == it.imageUrl || it is PendingPhotoAttachment && url == it.path
    }

    override fun hasPhotoAttachment(attachment: PhotoAttachment): Boolean = attachments.any {
        it is PhotoAttachment && attachment.photoId == it.photoId && attachment.ownerId == it.ownerId
    }

    /**
     * Only DocumentAttachment entries are matched by url, so another pending document with the
     * same url is not counted.
     */
    override fun hasPendingDocument(attachment: PendingDocumentAttachment): Boolean = attachments.any {
        it is DocumentAttachment && it.url == attachment.url
    }

    override fun hasMusicTrack(track: MusicTrack): Boolean = attachments.any {
        it is AudioAttachment && track == it.musicTrack
    }

    /**
     * Compared with ==, so a null file matches any video attachment whose video is null.
     */
    override fun hasVideoFile(file: VideoFile?): Boolean = attachments.any {
        it is VideoAttachment && file == it.video
    }

    override fun hasDocument(document: Document): Boolean = attachments.any {
        it is DocumentAttachment && document.id == it.id && document.ownerId == it.ownerId
    }

    override fun hasLinkAttachment(): Boolean = attachments.any { it is LinkAttachment }

    override fun hasMarketAttachment(): Boolean = attachments.any { it is MarketAttachment }

    override fun hasPollAttachment(): Boolean = attachments.any { it is PollAttachment }

    override fun createPendingVideo(videoUri: String): PendingVideoAttachment? {
        val uri = Uri.parse(videoUri)
        // Content uris are resolved to a file path, and a missing path gives an empty string;
        // other schemes keep the full uri text. That string is both the duplicate key checked
        // against pending videos and the new video's url.
        val url = (if ("content" == uri.scheme) FileUtils.getPath(uri) ?: "" else uri.toString())

        if (url.isEmpty()) return null

        val found = attachments.any { it is PendingVideoAttachment && url == it.video.url }
        if (found) return null

        // Duration stays 0 if the retriever fails or has no duration, because every exception is
        // swallowed, including parseInt on a missing value. Otherwise milliseconds become whole
        // seconds, so 125400 becomes 125.
        var duration = 0
        try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(AppContextHolder.appContext, uri)
                val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                duration = Integer.parseInt(time) / 1000
            } finally {
                // Released in finally so the retriever is freed even when reading the metadata
                // throws.
                retriever.release()
            }
        } catch (ignored: Exception) {
        }

        return PendingVideoAttachment(VideoFile().apply {
            this.duration = duration
            this.url = url
            localFile = "file://" + FileUtils.getPath(uri)
            title = Uri.parse(url).lastPathSegment
            uploadId = UploadManager.nextId()
        }, VideoSave.Target.WALL, listener.getOwnerId())
    }

    override fun createGeoAttachment(location: GeoLocation, defaultSubtitle: String?): GeoAttachment {
        val result = GeoAttachment()
        result.latitude = location.latitude
        result.longitude = location.longitude
        var subtitle: String? = defaultSubtitle
        // A non-negative locationId marks a known place: its id and title are copied and
        // its address replaces defaultSubtitle.
        if (location.locationId >= 0) {
            result.placeId = location.locationId
            result.title = location.title
            subtitle = location.address
        }
        result.subtitle = subtitle
        return result
    }

    fun ignoreEvent() {
        // do nothing
    }

    override fun addAttachment(attachment: Attachment) {
        if (attachment is ArticleAttachment || attachment is SnippetAttachment) {
            // Despite its name, last holds the first LinkAttachment. An article or snippet is
            // dropped only when such a link exists and its url equals the new one, which includes
            // the case where both urls are null.
            val last = attachments.firstOrNull { it is LinkAttachment } as? LinkAttachment
            val url = last?.link?.url

            var currentUrl: String? = null
            if (attachment is ArticleAttachment) {
                currentUrl = attachment.article.url
            } else if (attachment is SnippetAttachment) {
                currentUrl = attachment.link.url
            }

            if (last != null && url == currentUrl) return // identical

        } else if (attachment is LinkAttachment) {
            // This is the reverse check: a plain link is dropped when any snippet or article
            // already carries the same url.
            val found = attachments.any {
                it is SnippetAttachment && attachment.link.url == it.link.url
                        || it is ArticleAttachment && attachment.link.url == it.article.url
            }

            if (found) return // identical

        } else if (attachment is PollAttachment) {
            // Polls are replaced rather than deduplicated: the first existing poll is removed
            // before the new one is added.
            val found = attachments.firstOrNull { it is PollAttachment }
            if (found != null) {
                callbacks.removeAttachment(found)
            }
        }else if(attachment is PendingVideoAttachment){
            // A pending video is dropped once a VideoAttachment with the matching upload id is
            // already in the list.
            val found = attachments.any { it is VideoAttachment && it.video.uploadId == attachment.videoUploadId }
            if (found) return // identical
        }

        // Every other type, photos included, is added here with no duplicate check.
        callbacks.addAttachment(attachment)
    }

    override fun notifyAllChanged() {
        listener.onAttachmentsUpdated()
        listener.onContentChanged()
    }

    /**
     * notifyAttachmentsRefreshed makes this same single call; only notifyAllChanged also reports a
     * content change.
     */
    override fun notifyAttachmentsUpdated() {
        listener.onAttachmentsUpdated()
    }

    override fun notifyAttachmentsRefreshed() {
        listener.onAttachmentsUpdated()
    }

    override fun onPollAttachmentClick() {
        // the poll is edited again through the poll attachment type (5) of the bottom panel
        listener.openAttachPicker(5)
    }

    override fun onBind() {
        notifyCountChanged()
    }

    override fun onUnbind() {
    }

    override fun notifyCountChanged() {
        listener.onAttachmentCountChanged()
    }
}
