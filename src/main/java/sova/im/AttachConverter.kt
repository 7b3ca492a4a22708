/*
 * Turns one attachment object from the app's model into the matching engine Attach object, chosen
 * by the object's runtime class, copying ids, owner ids, text, dimensions and image URLs, and
 * turning local paths of pending uploads into file URIs. toAttach is the main entry: it builds the
 * result in one when expression, hands photos, market goods, playlist thumbs, poll answers and
 * poll backgrounds to private helpers, and finally sets the sender on results that implement
 * HasSender. toStickerAttach is a separate entry that builds a sticker attachment from a
 * StickerItem through toImageList. The object keeps no state, so calls need no order. Null or
 * unsupported inputs throw, while known types lacking required data convert to null.
 */
package sova.im

import android.net.Uri
import android.text.TextUtils

import com.vk.dto.common.ImageSize
import com.vk.dto.common.NotificationImage
import com.vk.dto.stickers.StickerItem
import com.vk.im.engine.models.HasSender
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.VideoPreview
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMap
import com.vk.im.engine.models.attaches.AttachMarket
import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWall
import com.vk.im.engine.models.attaches.AttachWallReply
import com.vk.im.engine.models.polls.Poll
import com.vk.im.engine.models.polls.PollAnswer
import com.vk.im.engine.models.polls.PollBgGradient
import com.vk.im.engine.models.polls.PollBgTile
import com.vk.im.engine.models.polls.PollGradientPoint
import com.vk.im.engine.models.stickers.StickerReferrer
import com.vk.im.engine.utils.collection.toIntCollection
import com.vk.music.dto.Playlist
import com.vk.poll.entities.PollGradient
import com.vk.poll.entities.PollTile

import java.util.ArrayList

import sova.x.attachments.ArticleAttachment
import sova.x.attachments.Attachment
import sova.x.attachments.AudioAttachment
import sova.x.attachments.AudioPlaylistAttachment
import sova.x.attachments.DocumentAttachment
import sova.x.attachments.FwdMessagesAttachment
import sova.x.attachments.GeoAttachment
import sova.x.attachments.GraffitiAttachment
import sova.x.attachments.LinkAttachment
import sova.x.attachments.MarketAttachment
import sova.x.attachments.PendingAudioMessageAttachment
import sova.x.attachments.PendingDocumentAttachment
import sova.x.attachments.PendingGraffitiAttachment
import sova.x.attachments.PendingPhotoAttachment
import sova.x.attachments.PendingStoryAttachment
import sova.x.attachments.PendingVideoAttachment
import sova.x.attachments.PhotoAttachment
import sova.x.attachments.PollAttachment
import sova.x.attachments.PostAttachment
import sova.x.attachments.PostReplyAttachment
import sova.x.attachments.StoryAttachment
import sova.x.attachments.VideoAttachment

/**
 * Holds no fields, so its functions can be called from any place and in any order.
 */
object AttachConverter {
    /**
     * Picks a branch by the runtime class of attachment; branches are tested top to bottom, so an
     * object matching more than one type is handled by the first that matches. Returns null when a
     * known type lacks required data (no video, no thumbnail, no post, no article URL, no photo
     * sizes, no market good) and for forwarded messages; throws IllegalArgumentException for null
     * or any class not listed.
     */
    fun toAttach(attachment: Attachment?): Attach? {
        // The when is an expression whose value, null included, is stored here so the sender step
        // below runs once after every branch; only the early return in the video branch skips it.
        val attach: Attach? =
            when (attachment) {
                is PendingPhotoAttachment -> {
                    val uri = toFileUri(attachment.path)
                    AttachImage().apply {
                        // Width and height are given as -1 because the local file's dimensions are
                        // not read here; the URI string goes through Uri.parse and back to a
                        // string before it is stored.
                        this.localImageList = mutableListOf(Image(-1, -1, Uri.parse(uri).toString()))
                    }
                }
                is PendingVideoAttachment -> {
                    // A pending video without a video object yields null rather than an empty
                    // AttachVideo.
                    if (attachment.video != null) {
                        val uri = toFileUri(attachment.video.localFile)
                        AttachVideo().apply {
                            this.localFile = uri
                        }
                    } else {
                        null
                    }
                }
                is PendingDocumentAttachment -> {
                    // The url field holds the local file and ends up in localFileUri as a URI; the
                    // url property of AttachDoc is not set in this branch.
                    val uri = toFileUri(attachment.url)
                    AttachDoc().apply {
                        this.localFileUri = uri
                        // the upload names the file by the title
                        this.title = attachment.title ?: ""
                    }
                }
                is PendingStoryAttachment -> {
                    // Encoder parameters are optional; when absent, videoParams2 is null and
                    // AttachStory receives no video parameters.
                    val videoParams = attachment.encoderParams
                    val videoParams2 =
                        if (videoParams != null) {
                            // Only source file, mute, mirror and speed are copied; the two nulls
                            // and the trailing 0 are passed as constants.
                            AttachStory.VideoParams(
                                videoParams.sourceFile, null, null,
                                videoParams.isMuted, videoParams.isMirrored, videoParams.speed, 0
                            )
                        } else {
                            null
                        }
                    val params = attachment.uploadParams
                    // A null caption becomes "" and a null target group 0. This version's upload
                    // parameters carry no privacy, story type or mentions: their defaults go.
                    val uploadParams2 =
                        AttachStory.UploadParams(
                            params.caption ?: "",
                            params.targetId ?: 0,
                            params.location,
                            false,
                            "",
                            ArrayList()
                        )
                    // Photo parameters exist only when the pending story has a file, so a story
                    // can carry video parameters, photo parameters, both or neither.
                    val photoParams =
                        attachment.file?.let {
                            AttachStory.PhotoParams(it)
                        }
                    // The last two arguments are fixed at 0 for every pending story.
                    AttachStory(
                        uploadParams2,
                        videoParams2,
                        photoParams,
                        attachment.fileUri,
                        0,
                        0
                    )
                }
                is PendingGraffitiAttachment -> {
                    // Unlike the pending photo branch, the URI string is stored directly, without
                    // a round trip through Uri.parse.
                    val uri = toFileUri(attachment.url)
                    AttachGraffiti().apply {
                        this.localImageList = mutableListOf(Image(-1, -1, uri))
                    }
                }
                is StoryAttachment -> {
                    // Converts an already published story, so a default UploadParams is used
                    // instead of values from the source.
                    val entry = attachment.entry
                    // The same ownerId is passed both in the owner-ref slot and as the owner id of
                    // AttachStory.
                    val ownerRefId = attachment.entry.ownerId
                    val accessKey = entry.accessKey ?: ""
                    val params = AttachStory.UploadParams()
                    // The full image list stays empty; only the thumb list below gets an image.
                    val photo = ImageList()
                    // A single image of unknown (-1) size; a null image URL becomes an empty
                    // string.
                    val small =
                        Image(
                            -1,
                            -1,
                            entry.getImageUrl(false) ?: "")
                    val thumb = ImageList(small)
                    // A missing video URL is stored as "", so this argument is never null.
                    val originalVideoUrl = entry.getVideoUrl() ?: ""
                    // Built with 0 and AttachSyncState.DONE, unlike the pending-story constructor
                    // above, which takes no sync state.
                    AttachStory(
                        entry.id,
                        0,
                        AttachSyncState.DONE,
                        ownerRefId,
                        accessKey,
                        entry.ownerId,
                        params,
                        null,
                        null,
                        photo,
                        thumb,
                        originalVideoUrl,
                        "")
                }
                is PhotoAttachment -> {
                    // Returns null when the photo has no sizes, and then the sender step is
                    // skipped.
                    toAttachImage(attachment)
                }
                is VideoAttachment -> {
                    // A VideoAttachment whose video is null converts to null.
                    if (attachment.video != null) {
                        AttachVideo().apply {
                            this.id = attachment.video.id
                            this.ownerId = attachment.video.ownerId
                            this.title = attachment.video.title ?: ""
                            this.description = attachment.video.description ?: ""
                            // Negative durations normalize to -1: -5 becomes -1, while 0 and 95
                            // are kept.
                            this.durationInSeconds = if (attachment.video.duration >= 0) attachment.video.duration else -1
                            this.width = attachment.video.width
                            this.height = attachment.video.height
                            this.platform = attachment.video.platform

                            // The photo URL wins over thumbUrl when both are set; the 320x240 and
                            // 130x97 sizes are fixed values, not read from the video.
                            if (!TextUtils.isEmpty(attachment.video.photo)) {
                                this.images = mutableListOf(
                                    Image(320, 240, attachment.video.photo)
                                )
                            } else if (!TextUtils.isEmpty(attachment.video.thumbUrl)) {
                                this.images = mutableListOf(
                                    Image(130, 97, attachment.video.thumbUrl)
                                )
                            } else {
                                // a video without any thumbnail is not converted
                                return null
                            }
                            // Reached only when a thumbnail was found; the return null above
                            // leaves toAttach itself, not just apply, so no partial AttachVideo is
                            // returned.
                            this.date = attachment.video.date
                            this.accessKey = attachment.video.accessKey ?: ""
                        }
                    } else {
                        null
                    }
                }
                is PendingAudioMessageAttachment -> {
                    // The recorded file's path becomes a URI; duration and waveform are copied as
                    // they are.
                    val uri = toFileUri(attachment.url)
                    AttachAudioMsg().apply {
                        this.localFile = uri
                        this.duration = attachment.duration
                        this.waveForm = attachment.waveform
                    }
                }
                is AudioAttachment -> {
                    AttachAudio().apply {
                        this.id = attachment.musicTrack.id
                        this.ownerId = attachment.musicTrack.ownerId
                        // The boolean restriction flag is stored as an int: true gives 1, false
                        // gives 0.
                        this.contentRestriction = if (attachment.musicTrack.restricted) 1 else 0
                        this.artist = attachment.musicTrack.artist ?: ""
                        this.title = attachment.musicTrack.title ?: ""
                        this.durationInSeconds = attachment.musicTrack.duration
                        // A null or empty track URL is stored as "".
                        this.fileUrl = if (TextUtils.isEmpty(attachment.musicTrack.url)) "" else attachment.musicTrack.url
                        // The access key is always empty for audio, unlike photos and videos,
                        // which copy it from the source.
                        this.accessKey = ""
                    }
                }
                is GeoAttachment -> {
                    // Only coordinates and title are copied; address and description are left
                    // empty.
                    AttachMap().apply {
                        this.longitude = attachment.longitude
                        this.latitude = attachment.latitude
                        this.title = attachment.title ?: ""
                        this.address = ""
                        this.description = ""
                    }
                }
                is DocumentAttachment -> {
                    AttachDoc().apply {
                        this.id = attachment.id
                        this.ownerId = attachment.ownerId
                        this.title = attachment.title ?: ""
                        this.extension = attachment.extension
                        // The type is the fixed value 8 for every converted document.
                        this.type = 8
                        this.size = attachment.size
                        this.url = attachment.url

                        // A thumbnail gives one remote image sized by the document's own width and
                        // height.
                        if (!TextUtils.isEmpty(attachment.thumb)) {
                            this.remoteImageList = mutableListOf(
                                Image(attachment.width, attachment.height, attachment.thumb)
                            )
                        } else {
                            this.videoPreviews = ArrayList()
                        }

                        // This step sets videoPreviews in both branches, so its result is what the
                        // document keeps: a non-empty preview URL gives one VideoPreview with size
                        // -1 and the document's dimensions, otherwise an empty list.
                        if (!TextUtils.isEmpty(attachment.videoPreview)) {
                            this.videoPreviews = mutableListOf(
                                VideoPreview().also {
                                    it.url = attachment.videoPreview ?: ""
                                    it.width = attachment.width
                                    it.height = attachment.height
                                    it.size = -1
                                }
                            )
                        } else {
                            this.videoPreviews = ArrayList()
                        }

                        this.accessKey = attachment.access_key ?: ""
                    }
                }
                is MarketAttachment -> {
                    // Returns null when the attachment has no good.
                    toAttachMarket(attachment)
                }
                is PostAttachment -> {
                    // Without a post object the attachment converts to null; only ids and text are
                    // copied, and the access key stays empty.
                    if (attachment.post != null) {
                        AttachWall().apply {
                            this.postId = attachment.post.postId
                            this.ownerId = attachment.post.ownerId
                            this.text = attachment.post.text
                            this.accessKey = ""
                        }
                    } else {
                        null
                    }
                }
                is PostReplyAttachment -> {
                    // Reply, post and owner ids and the text are copied directly; the access key
                    // stays empty.
                    AttachWallReply().apply {
                        this.commentId = attachment.replyId
                        this.postId = attachment.postId
                        this.ownerId = attachment.ownerId
                        this.text = attachment.text
                        this.accessKey = ""
                    }
                }
                is ArticleAttachment -> {
                    // An article is converted only when it has a URL; otherwise the result is
                    // null.
                    val url = attachment.article.url
                    if ((url != null)) {
                        AttachArticle(
                            attachment.article.articleId, attachment.article.ownerId, url,
                            attachment.article.title ?: ""
                        )
                    } else {
                        null
                    }
                }
                is AudioPlaylistAttachment -> {
                    // Thumbnails come from toThumbImageList; null title, description and access
                    // key become empty strings, while type and count pass through.
                    attachment.playlist.let {
                        val thumb = toThumbImageList(it)
                        AttachPlaylist(
                            it.id, it.ownerId, it.title ?: "", it.description ?: "", it.type, it.count, thumb, it.accessKey ?: ""
                        )
                    }
                }
                is GraffitiAttachment -> {
                    // A sent graffiti keeps its document id and remote image, unlike the pending
                    // graffiti above, which has only a local image.
                    AttachGraffiti().apply {
                        this.id = attachment.docId
                        this.ownerId = attachment.ownerId
                        this.imageList = mutableListOf(
                            Image(attachment.width, attachment.height, attachment.url)
                        )
                        this.accessKey = attachment.accessKey ?: ""
                    }
                }
                is LinkAttachment -> {
                    // Only the link URL is kept; a null URL becomes "".
                    AttachLink(attachment.link.url ?: "")
                }
                is FwdMessagesAttachment -> {
                    // Forwarded messages have no Attach counterpart here and convert to null
                    // rather than throwing.
                    null
                }
                is PollAttachment -> {
                    // The background is matched by class: gradients and tiles are converted, and
                    // any other value, null included, gives no background.
                    val background = attachment.background
                    // createDate and endDate are multiplied by a Long before storing, so the product
                    // is computed in Long and cannot overflow Int. For example, 60 becomes 60000.
                    AttachPoll(
                        0,
                        AttachSyncState.DONE,
                        attachment.ownerId,
                        Poll(
                            id = attachment.id,
                            ownerId = attachment.ownerId,
                            createDate = attachment.createDate * 1000L,
                            endDate = 1000L * attachment.endDate,
                            isAnonymous = attachment.isAnonymous,
                            question = attachment.question,
                            answers = toPollAnswers(attachment.answerOptions),
                            background = when (background) {
                                is PollGradient -> {
                                    toPollBgGradient(background)
                                }
                                is PollTile -> {
                                    PollBgTile(
                                        background.id,
                                        images = toTileImageList(background.images)
                                    )
                                }
                                else -> null
                            },
                            isMultiple = attachment.isMultiple,
                            isClosed = attachment.isClosed,
                            votes = attachment.votes,
                            selectedAnswers = attachment.answerIds.toIntCollection(),
                            canVote = attachment.canVote,
                            canEdit = attachment.canEdit,
                            isBoard = attachment.isBoard))
                }
                else -> throw IllegalArgumentException(
                    if (attachment != null) {
                        "Unknown attachment type " + attachment.javaClass.simpleName
                    } else {
                        "Null attachment "
                    }
                )
            }

        // Only results implementing HasSender get a sender. The !! cannot fail here: a null
        // attachment throws in the when above, so any non-null attach came from a non-null
        // attachment.
        if (attach is HasSender) {
            attach.from = Member.fromUserId(attachment!!.senderId)
        }
        return attach
    }

    /**
     * Builds one Image per playlist thumb; a null thumbs list gives an empty ImageList, and a null
     * URL from getUrl(0) becomes "".
     */
    private fun toThumbImageList(playlist: Playlist): ImageList {
        val thumb = ImageList()
        playlist.thumbs.orEmpty().forEach {
            val image =
                Image(
                    it.width,
                    it.height,
                    it.getUrl(0) ?: ""
                )
            thumb.add(image)
        }
        return thumb
    }

    private fun toAttachImage(attachment: PhotoAttachment): AttachImage? {
        // A missing or empty size map makes the whole photo convert to null.
        return if (attachment.imagesByType != null && !attachment.imagesByType.isEmpty()) {
            AttachImage().apply {
                this.id = attachment.photoId
                this.albumId = attachment.albumId
                this.ownerId = attachment.ownerId
                this.date = attachment.timestamp
                // The list is presized to the map's size, since every entry yields exactly one
                // Image.
                val list2: MutableList<Image> = ArrayList(attachment.imagesByType.size)
                for (size in attachment.imagesByType.values) {
                    val image: Image
                    val width = size.width
                    val height = size.height
                    // Known dimensions are kept as is: a size of 800x600 gives Image(800, 600,
                    // url), whatever its type letter.
                    if (width > 0 && height > 0) {
                        image = Image(width, height, size.url)
                    } else {
                        // sizes without dimensions are derived from their type letter
                        image =
                            when (size.type) {
                                's' -> {
                                    // Most letters map to a square, e.g. 's' with no dimensions
                                    // gives 75x75 and 'x' gives 604x604; 'z' and 'w' are the only
                                    // non-square cases.
                                    Image(75, 75, size.url)
                                }
                                'm', 'o' -> {
                                    Image(130, 130, size.url)
                                }
                                'p' -> {
                                    Image(200, 200, size.url)
                                }
                                'x' -> {
                                    Image(604, 604, size.url)
                                }
                                'y' -> {
                                    Image(807, 807, size.url)
                                }
                                'q' -> {
                                    Image(320, 320, size.url)
                                }
                                'z' -> {
                                    Image(1080, 1024, size.url)
                                }
                                'r' -> {
                                    Image(510, 510, size.url)
                                }
                                'w' -> {
                                    Image(2560, 2048, size.url)
                                }
                                else -> {
                                    // Any letter not listed gets 320x320, the same as 'q'.
                                    Image(320, 320, size.url)
                                }
                            }
                    }
                    list2.add(image)
                }
                // The list follows the iteration order of the map's values.
                this.imageList = list2
                this.text = attachment.text ?: ""
                this.accessKey = attachment.accessKey ?: ""
            }
        } else {
            null
        }
    }

    /**
     * Builds a sticker attachment from a StickerItem. Both item.image and item.imageWithBackground
     * must be non-null, or the !! throws NullPointerException; a missing animation URL becomes "".
     */
    fun toStickerAttach(accountId: Int, item: StickerItem, accessKey: String?): AttachSticker {
        val id = item.stickerId
        val imagesLightVectors = toImageList(item.image!!)
        val imagesAnimation = toImageList(item.imageWithBackground!!)
        val sticker =
            Sticker(
                item.stickerId,
                imagesLightVectors,
                imagesAnimation,
                item.animationUrl ?: ""
            )
        // The sticker id is used both as the attachment id and inside the Sticker; a null
        // accessKey is replaced by StickerReferrer.none().
        return AttachSticker(id, accountId, sticker, accessKey ?: StickerReferrer.none())
    }

    /**
     * Pairs widths and urls by index and skips entries with a non-positive width or a null URL;
     * each kept entry becomes a square image. E.g. widths [64, 0, 128] with urls [a, b, null] give
     * one 64x64 image for a.
     */
    private fun toImageList(image: NotificationImage): ImageList {
        val imageList = ImageList()

        val sizes = image.widths
        val urls = image.urls

        // If either array is null, the list is returned empty.
        if (sizes != null && urls != null) {
            for (i in sizes.indices) {
                val width = sizes[i]
                val url = urls[i]
                if (width > 0 && url != null) {
                    imageList.add(Image(sizes[i], sizes[i], urls[i] ?: ""))
                }
            }
        }
        return imageList
    }

    private fun toAttachMarket(attachment: MarketAttachment): AttachMarket? {
        // With no good there is nothing to convert, so the result is null.
        if (attachment.good == null) {
            return null
        }
        return AttachMarket().let {
            it.id = attachment.good.id
            it.title = attachment.good.title ?: ""
            it.description = attachment.good.description ?: ""
            it.ownerId = attachment.good.ownerId
            it.priceText = attachment.good.price ?: ""

            val photo = attachment.good.photos
            // Only the first photo's sizes are used, each copied with its own width, height and
            // URL; with no photos the image list is empty.
            if (photo != null && !photo.isEmpty()) {
                photo[0].also { photo ->
                    val imageList2: MutableList<Image> = ArrayList(photo.sizes.size)
                    for (size in photo.sizes) {
                        imageList2.add(Image(size.width, size.height, size.url))
                    }
                    it.images = imageList2
                }
            } else {
                it.images = ArrayList()
            }
            it.accessKey = ""
            // let returns its last expression, so the filled AttachMarket is the function's
            // result.
            it
        }
    }

    /**
     * Keeps answer order and converts each rate to Double; an empty list gives an empty answer
     * list.
     */
    private fun toPollAnswers(list: List<PollAttachment.AnswerOption>): List<PollAnswer> {
        val result = mutableListOf<PollAnswer>()
        list.forEach {
            result += PollAnswer(it.id, it.text, it.votes, it.rate.toDouble())
        }
        return result
    }

    /**
     * Gradient points are copied in order with their position and color; id and angle pass
     * through.
     */
    private fun toPollBgGradient(poll: PollGradient): PollBgGradient {
        val points =
            poll.points.map {
                PollGradientPoint(
                    it.position,
                    it.color
                )
            }
        return PollBgGradient(poll.id, angle = poll.angle, points = points)
    }

    /**
     * Copies every tile size, in order, into a mutable list wrapped in an ImageList.
     */
    private fun toTileImageList(list: List<ImageSize>): ImageList {
        return ImageList(
            list.map {
                Image(
                    it.width,
                    it.height,
                    it.url
                )
            }
                .toMutableList()
        )
    }

    // file and content URIs are kept, plain paths get the file scheme
    private fun toFileUri(path: String): String {
        return when {
            path.startsWith("file", true) -> path
            path.startsWith("content", true) -> path
            else -> "file://$path"
        }
    }
}
