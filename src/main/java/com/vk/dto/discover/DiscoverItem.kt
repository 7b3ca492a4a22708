/*
 * Models one item of a discover feed, whose shape is chosen by its Template, and round-trips it
 * through a Serializer stream. The constructor takes raw pieces such as a post, video, hashtags,
 * stories or articles. The init block then derives display values once: the media attachment and
 * its cover, the content type, a video URL, owner name and subtitle, cleaned post text and a
 * formatted date. hasDisplayableContent checks, per template, whether those pieces are enough to
 * show the item. serializeTo and the companion CREATOR must write and read the same fields in the
 * same order.
 */
package com.vk.dto.discover

import android.graphics.RectF
import android.text.Spannable
import android.text.TextUtils
import com.vk.core.serialize.Serializer
import com.vk.discover.DiscoverLayoutParams
import com.vk.dto.common.Action
import com.vk.dto.common.Image
import com.vk.dto.common.Image.ConvertToImage
import com.vk.dto.common.VerifyInfo
import com.vk.dto.stories.model.StoriesContainer
import sova.x.Density
import sova.x.LatestNewsEntry
import sova.x.LinkSpan
import sova.x.NewsEntry
import sova.x.NoColorLinkSpan
import sova.x.VKApplication
import sova.x.attachments.ArticleAttachment
import sova.x.attachments.Attachment
import sova.x.attachments.VideoAttachment

/**
 * Only constructor properties are serialized, compared and hashed; the values below the derived
 * marker are rebuilt from them in every new instance, including one created by CREATOR.
 */
class DiscoverItem(
    var template: DiscoverItem.Template,
    val action: Action? = null,
    val hashtags: ArrayList<HashTag>? = null,
    var stories: ArrayList<StoriesContainer>? = null,
    val post: NewsEntry? = null,
    val postOwnerVerifyInfo: VerifyInfo = VerifyInfo(),
    val title: String? = null,
    val video: VideoAttachment? = null,
    val info: Info? = null,
    val cropRect: RectF? = null,
    val trackCode: String? = null,
    val articles: ArrayList<LatestNewsEntry>? = null,
    val isHideSubscribe: Boolean = false,
    val isHideActivity: Boolean = false,
    val isHideComments: Boolean = false,
    val layoutParams: DiscoverLayoutParams = DiscoverLayoutParams(),
    var isHidden: Boolean = false,
    var stableId: Long = -1,
    var isSubscribed: Boolean = false
) : Serializer.StreamParcelableAdapter() {
    // derived --
    val attachment = Serializer.copy(video ?: post?.attachments?.firstOrNull { it is ConvertToImage })
    /**
     * The first ArticleAttachment among the post's attachments, passed through Serializer.copy;
     * null when there is no post or no article.
     */
    val article = Serializer.copy(post?.attachments?.firstOrNull { it is ArticleAttachment }) as ArticleAttachment?
    val cover: Image?
    val convertType: ConvertToImage.Type?
    val contentType: ContentType
    /**
     * Set only when contentType is VIDEO and the attachment, viewed as a VideoAttachment, has a
     * videoFile.
     */
    val videoUrl: String?
    val ownerName: CharSequence?
    val ownerSubtitle: CharSequence?
    val text: CharSequence?
    val isTextModified: Boolean
    val formattedDate: CharSequence?

    init {
        // attachment is the video argument when given, otherwise the post's first ConvertToImage
        // attachment, passed through Serializer.copy; it is flagged as coming from discover before
        // its image and type are read.
        attachment?.setFromDiscover(true)
        // cover and convertType both stay null when there is no attachment.
        val convertible = attachment as ConvertToImage?
        cover = convertible?.image
        convertType = convertible?.type
        // Live and plain video both map to VIDEO, which is the only case that allows a videoUrl
        // below; any other or missing type gives NONE.
        contentType = when (convertType) {
            ConvertToImage.Type.image -> ContentType.IMAGE
            ConvertToImage.Type.gif -> ContentType.GIF
            ConvertToImage.Type.video, ConvertToImage.Type.live -> ContentType.VIDEO
            else -> ContentType.NONE
        }

        val file = if (contentType == ContentType.VIDEO) (attachment as VideoAttachment?)?.videoFile else null
        videoUrl = file?.let { VideoAttachment.getVideoUrl(VKApplication.appContext, it, 0) }
        // For a LIVE item with a video file, owner and text come from the file and the description
        // is used unchanged, so isTextModified is false; every other case uses the post author and
        // post text.
        if (file != null && template == Template.LIVE) {
            ownerName = file.ownerName
            ownerSubtitle = Density.formatText(file.ownerSubtitle.orEmpty())
            text = file.description
            isTextModified = false
        } else {
            ownerName = post?.author?.name
            ownerSubtitle = Density.formatText(post?.author?.subtitle.orEmpty())
            // collapse runs of line breaks and whitespace into a single line break
            val raw = post?.text?.replace("(\n(\\s)*)+".toRegex(), "\n")
            text = post?.parseText(raw, false)
            // Compares against the already collapsed text, so only changes made by parseText
            // count; with no post both sides are null and the result is false.
            isTextModified = !TextUtils.equals(text, raw)
            // recolor link spans, except those that keep their own color
            (text as? Spannable)?.let { it.getSpans(0, it.length, LinkSpan::class.java) }?.forEach { span ->
                if (span !is NoColorLinkSpan) span.setColor(-13750221)
            }
        }
        // Stays null without a post or when its time is zero or negative.
        formattedDate = if (post != null && post.time > 0) Density.formatTimestamp(post.time.toLong()) else null
    }

    /**
     * Falls back to 0 when there is no post.
     */
    val timestamp: Int = post?.time ?: 0

    /**
     * Only sets isHidden, which serializeTo writes and equals and hashCode include.
     */
    fun hide(force: Boolean) {
        isHidden = true
    }

    @Suppress("unused")
    fun isRecommendation(): Boolean {
        return post != null && action == null && !isHidden
    }

    /**
     * The when covers every Template, so a new template needs a branch here; LAZY_STORIES is
     * always accepted, and the media templates also need a cover with a usable aspect ratio.
     */
    fun hasDisplayableContent(): Boolean {
        return when (template) {
            Template.GRID_MEDIA -> isReasonableAspect(cover)
            Template.HASHTAGS -> hashtags.isNullOrEmpty() == false
            Template.STORIES -> stories.isNullOrEmpty() == false
            Template.LAZY_STORIES -> true
            Template.POST_MEDIA -> post != null && isReasonableAspect(cover)
            // Evaluates as (text length, or 0 when null) > 0, so null or empty text fails.
            Template.POST_TEXT -> post != null && text?.length ?: 0 > 0
            // Passes only when attachment is a VideoAttachment, whether it came from the video
            // argument or from the post.
            Template.LIVE -> attachment is VideoAttachment
            Template.TITLE -> title.isNullOrEmpty() == false
            Template.INFO -> info != null
            Template.ARTICLES -> articles.isNullOrEmpty() == false
            Template.ARTICLE -> article != null
        }
    }

    /**
     * Uses the size findClosestByWidth returns for Int.MAX_VALUE, rejects a missing image, a
     * missing size or zero height before dividing, then accepts ratios strictly between 0.1 and
     * 10. Example: 1080x720 gives 1.5 and passes; 1000x50 gives 20 and fails.
     */
    private fun isReasonableAspect(image: Image?): Boolean {
        val size = image?.findClosestByWidth(Int.MAX_VALUE)
        if (size == null || size.height == 0) return false
        val aspect = size.width.toFloat() / size.height
        return aspect > 0.1f && aspect < 10f
    }

    /**
     * This write order is the stream format: it must match CREATOR's reads field for field, and
     * adding a property means changing both. The template is written as its serverName.
     */
    override fun serializeTo(dest: Serializer) {
        dest.writeString(template.serverName)
        dest.writeParcelable(action)
        dest.writeList(hashtags)
        dest.writeList(stories)
        dest.writeParcelable(post)
        dest.writeParcelable(postOwnerVerifyInfo)
        dest.writeString(title)
        dest.writeParcelable(video)
        dest.writeParcelable(info)
        // Written as a presence flag followed by four floats; see writeRectF.
        dest.writeRectF(cropRect)
        dest.writeString(trackCode)
        dest.writeList(articles)
        dest.writeBoolean(isHideSubscribe)
        dest.writeBoolean(isHideActivity)
        dest.writeBoolean(isHideComments)
        dest.writeParcelable(layoutParams)
        dest.writeBoolean(isHidden)
        dest.writeLong(stableId)
        dest.writeBoolean(isSubscribed)
    }

    /**
     * Covers every constructor property, including the mutable template, stories, isHidden,
     * stableId and isSubscribed, so the result changes after hide() or reassignment; derived
     * values are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiscoverItem) return false

        if (template != other.template) return false
        if (action != other.action) return false
        if (hashtags != other.hashtags) return false
        if (stories != other.stories) return false
        if (post != other.post) return false
        if (postOwnerVerifyInfo != other.postOwnerVerifyInfo) return false
        if (title != other.title) return false
        if (video != other.video) return false
        if (info != other.info) return false
        if (cropRect != other.cropRect) return false
        if (trackCode != other.trackCode) return false
        if (articles != other.articles) return false
        if (isHideSubscribe != other.isHideSubscribe) return false
        if (isHideActivity != other.isHideActivity) return false
        if (isHideComments != other.isHideComments) return false
        if (layoutParams != other.layoutParams) return false
        if (isHidden != other.isHidden) return false
        if (stableId != other.stableId) return false
        if (isSubscribed != other.isSubscribed) return false

        return true
    }
    override fun hashCode(): Int {
        // Combines the same fields equals checks with multiplier 31, counting null as 0 and
        // booleans as 1 or 0.
        var result = template.hashCode()
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (hashtags?.hashCode() ?: 0)
        result = 31 * result + (stories?.hashCode() ?: 0)
        result = 31 * result + (post?.hashCode() ?: 0)
        result = 31 * result + postOwnerVerifyInfo.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (video?.hashCode() ?: 0)
        result = 31 * result + (info?.hashCode() ?: 0)
        result = 31 * result + (cropRect?.hashCode() ?: 0)
        result = 31 * result + (trackCode?.hashCode() ?: 0)
        result = 31 * result + (articles?.hashCode() ?: 0)
        result = 31 * result + (if (isHideSubscribe) 1 else 0)
        result = 31 * result + (if (isHideActivity) 1 else 0)
        result = 31 * result + (if (isHideComments) 1 else 0)
        result = 31 * result + layoutParams.hashCode()
        result = 31 * result + (if (isHidden) 1 else 0)
        result = 31 * result + stableId.hashCode()
        result = 31 * result + (if (isSubscribed) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "DiscoverItem(template=$template, action=$action, hashtags=$hashtags, stories=$stories, post=$post, postOwnerVerifyInfo=$postOwnerVerifyInfo, title=$title, video=$video, info=$info, cropRect=$cropRect, trackCode=$trackCode, articles=$articles, hideSubscribe=$isHideSubscribe, hideActivity=$isHideActivity, hideComments=$isHideComments, layoutParams=$layoutParams, hidden=$isHidden, stableId=$stableId, subscribed=$isSubscribed)"
    }


    /**
     * serverName is what serializeTo writes and fromServerName matches; GRID_MEDIA is the only
     * template with isCanBeRemoved false.
     */
    enum class Template(val serverName: String, val isCanBeRemoved: Boolean = true) {
        GRID_MEDIA("grid_media", false),
        POST_MEDIA("post_media"),
        POST_TEXT("post_text"),
        HASHTAGS("hashtags"),
        STORIES("stories"),
        LAZY_STORIES("lazy_stories"),
        LIVE("live"),
        TITLE("title"),
        INFO("info"),
        ARTICLES("articles"),
        ARTICLE("article")
    }

    /**
     * Media kind derived in init from the attachment's ConvertToImage type.
     */
    enum class ContentType {
        NONE,
        IMAGE,
        GIF,
        VIDEO
    }

    companion object DiscoverItemHelper {
        /**
         * Reads fields in the order serializeTo writes them. An unknown template name makes
         * fromServerName return null and the !! throw; postOwnerVerifyInfo and layoutParams must
         * also be present.
         */
        @JvmField
        val CREATOR: Serializer.Creator<DiscoverItem> = object : Serializer.CreatorAdapter<DiscoverItem>() {
            override fun createFromSerializer(serializer: Serializer): DiscoverItem {
                return DiscoverItem(
                    template = fromServerName(serializer.readString())!!,
                    action = serializer.readParcelable<Action>(Action::class.java.classLoader),
                    hashtags = serializer.readArrayList(HashTag.CREATOR),
                    stories = serializer.readArrayList(StoriesContainer.CREATOR),
                    post = serializer.readParcelable<NewsEntry>(NewsEntry::class.java.classLoader),
                    postOwnerVerifyInfo = serializer.readParcelable<VerifyInfo>(VerifyInfo::class.java.classLoader)!!,
                    title = serializer.readString(),
                    video = serializer.readParcelable<VideoAttachment>(VideoAttachment::class.java.classLoader),
                    info = serializer.readParcelable<Info>(Info::class.java.classLoader),
                    cropRect = readRectF(serializer),
                    trackCode = serializer.readString(),
                    articles = serializer.readArrayList(LatestNewsEntry.CREATOR),
                    isHideSubscribe = serializer.readBoolean(),
                    isHideActivity = serializer.readBoolean(),
                    isHideComments = serializer.readBoolean(),
                    layoutParams = serializer.readParcelable<DiscoverLayoutParams>(DiscoverLayoutParams::class.java.classLoader)!!,
                    isHidden = serializer.readBoolean(),
                    stableId = serializer.readLong(),
                    isSubscribed = serializer.readBoolean()
                )
            }

            override fun newArray(size: Int): Array<DiscoverItem?> = arrayOfNulls(size)
        }

        /**
         * Reads the flag that writeRectF writes; on true the next four floats are left, top, right
         * and bottom, and on false nothing more is read.
         */
        private fun readRectF(serializer: Serializer): RectF? {
            return if (serializer.readBoolean()) return RectF(serializer.readFloat(), serializer.readFloat(), serializer.readFloat(), serializer.readFloat()) else null
        }

        /**
         * A null rect is written as a single false flag; otherwise true plus four floats in the
         * order readRectF expects.
         */
        private fun Serializer.writeRectF(rect: RectF?) {
            rect?.let {
                writeBoolean(true)
                writeFloat(rect.left)
                writeFloat(rect.top)
                writeFloat(rect.right)
                writeFloat(rect.bottom)
            } ?: writeBoolean(false)
        }

        /**
         * Linear search over all templates; returns null for a null or unmatched name.
         */
        fun fromServerName(serverName: String?): Template? {
            return Template.values().firstOrNull { it.serverName == serverName }
        }
    }
}
