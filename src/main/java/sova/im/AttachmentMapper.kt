/*
 * Converts the messaging engine's attachment models into the app's older attachment and DTO types:
 * Article, Photo, Document, VideoFile and the Attachment subclasses. toAttachment is the main
 * entry point. It dispatches on the runtime Attach subtype, chooses a pending variant for items
 * that are not fully synced, and delegates to the per-type builders and the poll helpers in this
 * object. As its last step it copies localId onto the result. The builders share only constant
 * size-code tables and a per-thread IntArraySet provider, so calls need no particular order.
 */
package sova.im

import android.util.SparseArray
import com.vk.articles.model.Article
import com.vk.core.util.Provider
import com.vk.core.util.ThreadLocalProviders
import com.vk.dto.common.ImageSize
import com.vk.dto.music.Thumb
import com.vk.dto.newsfeed.Owner
import com.vk.dto.photo.Photo
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.ImageListUtils
import com.vk.im.engine.models.VideoPreview
import com.vk.im.engine.models.attaches.AMP
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMap
import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWall
import com.vk.im.engine.models.attaches.AttachWallReply
import com.vk.im.engine.models.polls.Poll
import com.vk.im.engine.models.polls.PollAnswer
import com.vk.im.engine.models.polls.PollBg
import com.vk.im.engine.models.polls.PollBgGradient
import com.vk.im.engine.models.polls.PollBgTile
import com.vk.im.engine.models.polls.PollGradientPoint
import com.vk.im.engine.utils.CollectionUtils
import com.vk.im.engine.utils.VideoPreviewUtils
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.auth.AuthSettings
import com.vk.music.dto.Playlist
import com.vk.poll.entities.GradientPoint
import com.vk.poll.entities.PollBackground
import com.vk.poll.entities.PollGradient
import com.vk.poll.entities.PollTile
import sova.x.NewsEntry
import sova.api.Document
import sova.api.VideoFile
import sova.api.video.VideoSave
import sova.x.attachments.ArticleAttachment
import sova.x.attachments.Attachment
import sova.x.attachments.AudioAttachment
import sova.x.attachments.AudioPlaylistAttachment
import sova.x.attachments.DocumentAttachment
import sova.x.attachments.GeoAttachment
import sova.x.attachments.LinkAttachment
import sova.x.attachments.PendingDocumentAttachment
import sova.x.attachments.PendingPhotoAttachment
import sova.x.attachments.PendingVideoAttachment
import sova.x.attachments.PhotoAttachment
import sova.x.attachments.PollAttachment
import sova.x.attachments.PostAttachment
import sova.x.attachments.PostReplyAttachment
import sova.x.attachments.VideoAttachment
import sova.x.audio.MusicTrack
import sova.x.data.Friends
import sova.x.data.Groups
import sova.x.upload.UploadManager

object AttachmentMapper {

    /**
     * The article fields are filled by position, in the same order that articleToArticle names
     * them. The id, owner id, access key and date are zero or empty, and the owner is a blank
     * Owner. The link's label, or "" when it is null, fills the viewUrl slot. The state is fixed
     * to "available", and the view count and favorite flag come from amp rather than from the
     * link.
     */
    @JvmStatic
    fun linkToArticle(o: AttachLink, amp: AMP): Article {
        return Article(
            0,
            0,
            "",
            0L,
            o.title,
            "",
            Owner(),
            o.url,
            o.label ?: "",
            "available",
            null,
            amp.viewCount,
            amp.isFavorite
        )
    }

    /**
     * Resolves the owner's display data from local caches only, so no network call is made. A
     * negative ownerId is a group, looked up by its negation: for example, -42 queries
     * Groups.getById(42). A non-negative id is looked up as a cached profile. If nothing is
     * cached, the owner is marked unavailable and gets an empty name and photo. The publish date
     * is always 0 and the photo always null.
     */
    @JvmStatic
    fun articleToArticle(o: AttachArticle): Article {
        val id = o.id
        val ownerId = o.ownerId
        val title = o.title
        val subtitle = o.subtitle
        // vkapp_id holds the article's viewUrl and is passed on unchanged as viewUrl.
        val vkapp_id = o.viewUrl
        val owner = Owner(ownerId, "", "", null)
        if (ownerId < 0) {
            val group = Groups.getById(-ownerId)
            owner.isAvailable = group != null
            owner.name = if (group == null) "" else group.name
            owner.photo = if (group == null) "" else group.photo
        } else {
            val profile = Friends.getCachedProfile(ownerId)
            // fullName is a nullable CharSequence; it is turned into a String with an "" fallback
            // because owner.name needs a String.
            val fullName: CharSequence? =
                if (profile == null) "" else profile.fullName
            owner.isAvailable = profile != null
            owner.name = fullName?.toString() ?: ""
            owner.photo = if (profile == null) "" else profile.photo
        }
        val url = o.url
        val accessKey = o.accessKey
        val state = "available"
        val stateReason: String? = null
        val views: Int = o.views
        val isFavorite: Boolean = o.isFavorite
        return Article(
            articleId = id,
            ownerId = ownerId,
            accessKey = accessKey,
            publishedDate = 0L,
            title = title,
            subtitle = subtitle,
            owner = owner,
            url = url,
            viewUrl = vkapp_id,
            state = state,
            photo = null,
            views = views,
            favorite = isFavorite
        )
    }

    /**
     * Keeps the input order and preallocates the output list to the input size.
     */
    @JvmStatic
    fun toPhotos(list: List<AttachImage>): List<Photo> {
        val out: MutableList<Photo> = ArrayList(list.size)
        for (image in list) {
            out.add(toPhoto(image))
        }
        return out
    }

    /**
     * Builds a Photo with zero counters, no social permissions and canEdit set to true. The date
     * is converted from milliseconds to seconds: 1500000000123 becomes 1500000000. Both URLs use
     * the first local image when one exists, otherwise the first remote image. The !! means one of
     * the two must be present, or the call throws.
     */
    private fun toPhoto(o: AttachImage): Photo {
        val out = Photo()
        out.id = o.id
        out.albumId = o.albumId
        out.ownerId = o.ownerId
        out.userId = o.ownerId
        out.date = (o.date / 1000).toInt()
        out.likes = 0
        out.reposts = 0
        out.comments = 0
        out.liked = false
        out.canComment = false
        out.canRepost = false
        out.canEdit = true
        out.thumbUrl = ""
        out.thumbUrl =
            if (o.hasLocalImages()) o.firstLocalImage!!.url else o.firstImage!!.url
        out.imageUrl =
            if (o.hasLocalImages()) o.firstLocalImage!!.url else o.firstImage!!.url
        out.text = o.text
        out.accessKey = o.accessKey

        // Sizes.
        val sizes = imageSizes.get()
        sizes.clear()
        val shapeSizes = ArrayList<Photo.Image>()
        val otherSizes = ArrayList<Photo.Image>()
        // Every image gets a size-type letter. If both dimensions are 0, the image takes the next
        // letter of shapeSizeCodes, indexed by how many shape-coded sizes have been collected so
        // far; once six are taken, further zero-sized images are skipped. Sized images are coded
        // by their larger side. For example, 1280x720 gives 'w' and joins the shape list, while
        // 300x200 gives 'q' and joins the other list.
        for (image in o.imageList) {
            val size: Photo.Image = Photo.Image()
            size.width = image.width
            size.height = image.height
            size.url = image.url
            val max = Math.max(image.width, image.height)
            if (max == 0 && shapeSizes.size < shapeSizeCodes.size) {
                size.type = shapeSizeCodes[shapeSizes.size]
            } else if (max > 0) {
                size.type = imageCodeBySize(Math.max(image.width, image.height))
            } else {
                continue
            }
            if (shapeSizeCodes.contains(size.type)) {
                shapeSizes.add(size)
            } else if (otherSizeCodes.contains(size.type)) {
                otherSizes.add(size)
            }
        }
        // In out.sizes, shape-coded sizes come first and the other sizes follow, each group
        // keeping the input order.
        out.sizes.addAll(shapeSizes)
        out.sizes.addAll(otherSizes)
        return out
    }

    /**
     * Produces a finished Document: type 0, the extension lowercased, and an empty access key and
     * tag. If there are no thumbs, the width, height and preview URL are empty. duration ends up
     * -1 in both video branches.
     */
    @JvmStatic
    fun toDocument(doc: AttachDoc): Document {
        val out = Document()
        out.id = doc.id
        out.ownerId = doc.ownerId
        out.size = doc.size
        out.type = 0
        out.url = doc.url
        out.ext = doc.extension.toLowerCase()
        out.date = doc.date
        out.isAnimated = doc.isAnimated
        out.accessKey = ""
        out.tag = ""
        out.pending = null
        if (doc.remoteImageList.isEmpty()) {
            out.width = 0
            out.height = 0
            out.previewUrl = ""
        } else {
            // Dimensions come from the largest thumb and the thumb URL from the smallest. The !!
            // relies on a non-empty list giving non-null results. The thumb is the document's preview
            // picture, a video preview its video.
            val smallest: Image? = CollectionUtils.findSmallest(doc.remoteImageList)
            val largest: Image? = CollectionUtils.findLargest(doc.remoteImageList)
            out.width = largest!!.width
            out.height = largest.height
            out.previewUrl = smallest!!.url
        }
        // When video previews exist, the largest preview's dimensions replace the thumb dimensions
        // set above. So a video preview's size takes precedence over the picture's size.
        if (doc.videoPreviews.isEmpty()) {
            out.duration = -1
            out.videoUrl = ""
        } else {
            val preview: VideoPreview = VideoPreviewUtils.findLargest(doc.videoPreviews)
            out.duration = -1
            out.width = preview.width
            out.height = preview.height
            out.videoUrl = preview.url
        }
        return out
    }

    /**
     * Maps only the fields the engine model carries and fills every upload and player field with
     * "" or 0. A negative width or height is clamped to 0: for example, -1 becomes 0. The small
     * thumb comes from the smallest image and the main thumb from the largest. Both are "" when
     * there are no images. isReady is always true.
     */
    @JvmStatic
    fun toVideoFile(video: AttachVideo): VideoFile {
        val out = VideoFile()
        out.id = video.id
        out.ownerId = video.ownerId
        out.duration = video.durationInSeconds
        out.trackCode = ""
        out.conversionId = ""
        out.playerUrl = ""
        out.urlExternal = ""
        out.embedUrl = ""
        out.status = 0
        out.localFile = ""
        out.uploadUrl = ""
        out.width = if (video.width < 0) 0 else video.width
        out.height = if (video.height < 0) 0 else video.height
        if (video.images.isEmpty()) {
            out.smallThumbUrl = ""
            out.thumbUrl = ""
        } else {
            val smallest: Image? = CollectionUtils.findSmallest(video.images)
            val largest: Image? = CollectionUtils.findLargest(video.images)
            out.smallThumbUrl = smallest!!.url
            out.thumbUrl = largest!!.url
        }
        out.title = video.title
        out.description = video.description
        out.platform = video.platform
        out.processing = video.isProcessing
        out.isReady = true
        out.accessKey = video.accessKey
        return out
    }


    /**
     * Returns null for any Attach subtype not listed in the branches below. Each branch builds
     * exactly one Attachment, and the shared step at the end adds localId.
     */
    fun toAttachment(attach: Attach): Attachment? {

        // 1. Map specific attach-object to attachment
        var att: Attachment? = null
        if (attach is AttachImage) {
            val image = attach
            // Any image not in the DONE state becomes a pending photo pointing at its first local
            // image, or at "" if there is none.
            if (image.syncState != AttachSyncState.DONE) {
                att = PendingPhotoAttachment(
                    image
                        .localImageList
                        .firstOrNull()
                        ?.url ?: ""
                )
            } else {
                att = PhotoAttachment(toPhoto(image))
            }
        } else if (attach is AttachVideo) {
            val video = attach
            // A video is pending only if it has a local file and its state is UPLOAD_REQUIRED or
            // REJECTED. Any other state, including one that is still in progress, is mapped as a
            // remote VideoAttachment. A new UploadManager.nextId() is drawn on every call.
            if (video.localFile.isNotEmpty() && (video.syncState == AttachSyncState.UPLOAD_REQUIRED || video.syncState == AttachSyncState.REJECTED)) {
                val file = VideoFile()
                file.localFile = video.localFile
                file.duration = video.durationInSeconds
                file.title = video.title
                file.uploadId = UploadManager.nextId()
                file.thumbUrl = video.localImages
                    .firstOrNull()
                    ?.url
                att = PendingVideoAttachment(
                    file,
                    VideoSave.Target.MESSAGES,
                    video.ownerId
                )
            } else {
                att = VideoAttachment(toVideoFile(video))
            }
        } else if (attach is AttachDoc) {
            val doc = attach
            // Any document not in the DONE state becomes a pending document. Its size is narrowed
            // with toInt() and its URL is left empty.
            if (doc.syncState != AttachSyncState.DONE) {
                att = PendingDocumentAttachment(
                    doc.title,
                    doc.url,
                    doc.size.toInt(),
                    "",
                    doc.ownerId,
                    doc.id,
                    doc.extension
                )
            } else {
                att = DocumentAttachment(toDocument(doc))
            }
        } else if (attach is AttachWall) {
            // The wall attach provides only a title and ids. The title fills both text and
            // caption, and ownerId fills both ownerId and sourceId.
            val entry: NewsEntry = NewsEntry()
            entry.postId = attach.postId
            entry.text = attach.title
            entry.ownerId = attach.ownerId
            entry.sourceId = attach.ownerId
            entry.caption = attach.title
            att = PostAttachment(entry)
        } else if (attach is AttachWallReply) {
            val attach = attach
            att = PostReplyAttachment(
                attach.ownerId,
                attach.postId,
                attach.commentId,
                attach.title,
                attach.text
            )
        } else if (attach is AttachPlaylist) {
            val list = attach
            // Each thumb image becomes a Thumb holding a single URL, stored under key 0 of a
            // SparseArray and paired with that image's width and height.
            val playlist: Playlist = Playlist(list.title, list.ownerId, list.type)
            playlist.id = list.id
            playlist.artist = list.artist
            playlist.count = list.count
            playlist.accessKey = list.accessKey
            val thumbs: ImageList = list.thumb
            val res: MutableList<Thumb> = ArrayList()
            for (image in thumbs) {
                val urls = SparseArray<String>()
                urls.put(0, image.url)
                res.add(Thumb(image.width, image.height, urls))
            }
            playlist.thumbs = res
            att = AudioPlaylistAttachment(playlist)
        } else if (attach is AttachMap) {
            val map = attach
            // Fields that AttachMap does not carry are passed as "" or 0. localId goes into the
            // constructor here and is also set again by extract below.
            att = GeoAttachment(
                map.latitude,
                map.longitude,
                map.title,
                "",
                map.localId,
                "",
                0
            )
        } else if (attach is AttachAudio) {
            val audio = attach
            val track = MusicTrack(
                audio.id,
                audio.ownerId,
                audio.artist,
                audio.title,
                audio.durationInSeconds,
                audio.fileUrl
            )
            att = AudioAttachment(track)
        } else if (attach is AttachLink) {
            val link = attach
            // Only the URL and title are carried over; the remaining constructor fields are empty
            // or null.
            att = LinkAttachment(
                link.url,
                link.title,
                "",
                "",
                null
            )
        } else if (attach is AttachArticle) {
            att = ArticleAttachment(
                articleToArticle(attach)
            )
        } else if (attach is AttachPoll) {

            // Map poll
            val poll: Poll = attach.poll
            val pollAtt = PollAttachment()
            pollAtt.question = poll.question
            pollAtt.ownerId = poll.ownerId
            pollAtt.id = poll.id
            pollAtt.answerOptions = toAnswerOptions(poll.answers)
            // The engine's set of selected answer ids is copied into a List.
            pollAtt.answerIds = poll.selectedAnswers.toArray().toList()
            pollAtt.isMultiple = poll.isMultiple
            pollAtt.votes = poll.votes
            pollAtt.isAnonymous = poll.isAnonymous
            pollAtt.isBoard = poll.isBoard
            // endDate is converted from milliseconds to seconds without narrowing, while
            // createDate below is also narrowed to Int: for example, 1500000000999 becomes
            // 1500000000.
            pollAtt.endDate = poll.endDate / 1000
            pollAtt.isClosed = poll.isClosed
            // toBg returns null when there is no background or its type is not one of the two
            // handled subtypes.
            val bg = toBg(poll.background)
            pollAtt.background = bg

            // Date in seconds.
            pollAtt.createDate = (poll.createDate / 1000).toInt()
            pollAtt.canEdit = poll.canEdit
            pollAtt.canVote = poll.canVote
            att = pollAtt
        }

        // 2. Try to extract raw object's properties to attachment
        if (att != null) {
            // Copies the engine's localId onto every non-null result before it is returned.
            fun extract(from : Attach, to : Attachment){
                to.localId = from.localId
            }
            extract(attach, att)
            return att
        } else {
            return null
        }
    }

    /**
     * Keeps the answer order. Each rate is converted to Float, and ids, texts and vote counts are
     * copied unchanged.
     */
    private fun toAnswerOptions(items: List<PollAnswer>): List<PollAttachment.AnswerOption> {
        val options: MutableList<PollAttachment.AnswerOption> = ArrayList(items.size)
        for (item in items) {
            val opt = PollAttachment.AnswerOption()
            opt.id = item.id
            opt.text = item.text
            opt.votes = item.votes
            opt.rate = item.rate.toFloat()
            options.add(opt)
        }
        return options
    }

    /**
     * A gradient background becomes a PollGradient with its points converted. A tile background
     * becomes a PollTile sized by its largest image, or 0x0 when no image is found, and keeps all
     * its images as ImageSize entries. Any other PollBg subtype gives null.
     */
    private fun toBg(bg: PollBg?): PollBackground? {
        if (bg == null) return null
        if (bg is PollBgGradient) {
            val id = bg.id
            val color = bg.color
            val angle = bg.angle
            val points = toGradientPoints(bg.points)
            return PollGradient(id, color, angle, points)
        } else if (bg is PollBgTile) {
            val id = bg.id
            val color = bg.color
            val image: Image? = ImageListUtils.findLargest(bg.images)
            val width = image?.width ?: 0
            val height = image?.height ?: 0
            val imageUrls = toImageSizes(bg.images)
            return PollTile(id, color, width, height, imageUrls)
        }
        return null
    }

    /**
     * GradientPoint takes the color first and the position second, the reverse of the order in
     * which they are read here.
     */
    private fun toGradientPoints(items: List<PollGradientPoint>): List<GradientPoint> {
        val points: MutableList<GradientPoint> = ArrayList(
            items.size
        )
        for (item in items) {
            val pos = item.position
            val color = item.color
            points.add(GradientPoint(color, pos))
        }
        return points
    }

    /**
     * Keeps every image, in order, as a URL-width-height triple.
     */
    private fun toImageSizes(images: ImageList): List<ImageSize> {
        val sizes: MutableList<ImageSize> = ArrayList()
        for (image in images) {
            sizes.add(ImageSize(image.url, image.width, image.height))
        }
        return sizes
    }

    /**
     * Each threshold is an inclusive upper bound on the side in pixels. For example, 75 gives 's',
     * 76 gives 'm', 604 gives 'x', 1080 gives 'z' and 1081 gives 'w'. '0' is returned only for 0,
     * which toPhoto never passes.
     */
    private fun imageCodeBySize(w: Int): Char {
        if (w == 0) {
            return '0'
        }
        if (w <= 75) {
            return 's'
        }
        if (w <= 130) {
            return 'm'
        }
        if (w <= 200) {
            return 'p'
        }
        if (w <= 320) {
            return 'q'
        }
        if (w <= 510) {
            return 'r'
        }
        if (w <= 604) {
            return 'x'
        }
        if (w <= 807) {
            return 'y'
        }
        return if (w <= 1080) {
            'z'
        } else 'w'
    }

    /**
     * The order of shapeSizeCodes sets the letters given to zero-sized images. Membership in
     * shapeSizeCodes or otherSizeCodes decides which group of out.sizes a size joins.
     */
    private val shapeSizeCodes: CharArray = charArrayOf('s', 'm', 'x', 'y', 'z', 'w')
    private val otherSizeCodes: CharArray = charArrayOf('o', 'p', 'q', 'r')
    /**
     * Gives each thread its own IntArraySet; toPhoto clears the current thread's set on every
     * call.
     */
    private val imageSizes: Provider<IntArraySet> =
            ThreadLocalProviders.threadLocalOf { IntArraySet() }
}
