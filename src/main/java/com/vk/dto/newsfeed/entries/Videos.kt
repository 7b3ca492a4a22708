/*
 * Represents a newsfeed entry that holds video attachments, and exposes the first attachment's
 * video properties through the attachment-holder interface, using 0 or false when that item is
 * missing or is not a video. Instances come from three paths: fromJson parses a feed wrapper,
 * fromVideoFile wraps one video, and CREATOR reads back what serializeTo wrote. serializeTo and
 * CREATOR must keep the same field order: source id, publisher, date, item count, each item, then
 * the comment. The setters change the first video's file in place, so they change the data behind
 * the getters.
 */
package com.vk.dto.newsfeed.entries

import android.util.SparseArray
import com.vk.core.serialize.Serializer
import com.vk.dto.common.Attachment
import com.vk.dto.common.VideoFile
import com.vk.dto.newsfeed.AttachmentHolder
import com.vk.dto.newsfeed.CommentPreview
import com.vk.dto.newsfeed.NewsVisitable
import com.vk.dto.newsfeed.NewsfeedItem
import com.vk.dto.newsfeed.Owner
import org.json.JSONObject
import sova.x.attachments.VideoAttachment

class Videos(val sourceId: Int,
             val publisher: Owner?,
             val date: Int,
             val items: ArrayList<Attachment>?,
             val comment: CommentPreview? = null) : NewsEntry(), NewsVisitable, NewsfeedItem, AttachmentHolder {

    /**
     * Each property getter below reads only the first item, so an entry with several videos
     * reports the first one's values.
     */
    override val width: Int
        get() = getVideoAttachment()?.videoFile?.width ?: 0

    override val height: Int
        get() = getVideoAttachment()?.videoFile?.height ?: 0

    override val duration: Int
        get() = getVideoAttachment()?.videoFile?.duration ?: 0

    override val views: Int
        get() = getVideoAttachment()?.videoFile?.views ?: 0

    override val isLive: Boolean
        get() = getVideoAttachment()?.videoFile?.isLive ?: false

    override val isAutoplay: Boolean
        get() = getVideoAttachment()?.videoFile?.isAutoplay ?: false

    override val isFavorite: Boolean
        get() = getVideoAttachment()?.videoFile?.isFavorite ?: false

    override val isMuted: Boolean
        get() = getVideoAttachment()?.videoFile?.isMuted ?: false


    override val type: Int
        get() = 2

    override val payload: String?
        get() {
            // Null unless there is exactly one item, and null items also fail this check; with one
            // video of owner -5 and vid 12 the result is "video-5_12".
            if (items?.size != 1) return null
            val video = getVideoAttachment() ?: return null
            return "video${video.videoFile.ownerId}_${video.videoFile.vid}"
        }

    override val uniqueId: String?
        get() {
            // Same single-item rule as payload, but without the prefix, so owner -5 and vid 12
            // give "-5_12".
            if (items?.size != 1) return null
            val video = getVideoAttachment() ?: return null
            return "${video.videoFile.ownerId}_${video.videoFile.vid}"
        }

    override fun setPinned(pinned: Boolean) {
        // Do nothing
    }

    /**
     * Null when items is null or empty, or when the first item is another attachment type.
     */
    fun getVideoAttachment(): VideoAttachment? {
        val attach: Attachment? = items?.firstOrNull()
        return attach as? VideoAttachment
    }

    override fun getAttachments(): List<Attachment>? {
        return items
    }

    /**
     * Width is written to both the attachment's file and the player's file, while the setters
     * below write only to the attachment's file.
     */
    override fun setWidth(width: Int) {
        val att = getVideoAttachment() ?: return
        att.videoFile.width = width
        att.media?.videoFile?.width = width
    }

    override fun setHeight(height: Int) {
        getVideoAttachment()?.videoFile?.height = height
    }

    override fun setDuration(duration: Int) {
        getVideoAttachment()?.videoFile?.duration = duration
    }

    override fun setMuted(isMuted: Boolean) {
        getVideoAttachment()?.videoFile?.isMuted = isMuted
    }

    override fun setViews(views: Int) {
        getVideoAttachment()?.videoFile?.views = views
    }

    override fun setLive(isLive: Boolean) {
        val att = getVideoAttachment() ?: return
        // The playback position goes back to 0 each time this is called, even when the live flag
        // does not change.
        att.videoFile?.apply {
            setPlaybackPosition(0L)
            this.isLive = isLive
        }

        // The player may hold its own copy of the video file
        if (att.media?.videoFile !== att.videoFile) {
            att.media?.videoFile?.apply {
                setPlaybackPosition(0L)
                this.isLive = isLive
            }
        }
    }

    override fun setFavorite(isFavorite: Boolean) {
        getVideoAttachment()?.videoFile?.isFavorite = isFavorite
    }

    override fun getPlayerUrl(): String? {
        return getVideoAttachment()?.videoFile?.playerUrl
    }

    override val owner: Owner?
        get() = publisher

    override fun toString(): String {
        return "Videos(sourceId=$sourceId, publisher=$publisher, date=$date, items=$items, comment=$comment)"
    }

    /**
     * Publisher and comment are left out, and two entries whose items are both null are equal only
     * when they are the same instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is Videos) {
            return sourceId == other.sourceId && items?.equals(other.items) == true
                    && date == other.date
        }
        return false
    }

    /**
     * Uses the same three fields as equals, so equal entries get equal hashes.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + (items?.hashCode() ?: 0)
        result = 31 * result + sourceId
        result = 31 * result + date
        return result
    }

    override fun copyFrom(other: NewsVisitable) {
        super.copyFrom(other)
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(sourceId)
        s.writeParcelable(publisher)
        s.writeInt(date)
        // Null items are written as a count of 0, so reading them back gives an empty list, not
        // null.
        val size = items?.size ?: 0
        s.writeInt(size)
        for (i in 0 until size) {
            s.writeParcelable(items?.get(i))
        }
        s.writeParcelable(comment)
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<Videos> = object : Serializer.CreatorAdapter<Videos>() {
            override fun createFromSerializer(s: Serializer): Videos {
                val sourceId = s.readInt()
                val publisher = s.readParcelable(Owner::class.java.classLoader) as Owner?
                val date = s.readInt()

                val n = s.readInt()
                val list = ArrayList<Attachment>(n)
                for (i in 0 until n) {
                    // A null item in the stream throws here because of the non-null assertion.
                    list.add(s.readParcelable(Attachment::class.java.classLoader)!! as Attachment)
                }
                val comment = s.readParcelable(CommentPreview::class.java.classLoader) as CommentPreview?
                return Videos(sourceId, publisher, date, list, comment)
            }

            override fun newArray(size: Int): Array<Videos?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJson(wrapper: JSONObject, cache: SparseArray<Owner?>?): Videos {
            var comment: CommentPreview? = null
            var owner: Owner? = null
            val comments = wrapper.optJSONObject("comments")
            val commentsList = comments?.optJSONArray("list")
            // Only the last element of comments.list is used as the preview.
            val jsonComment = if (comments != null && commentsList != null) commentsList?.optJSONObject(commentsList.length() - 1) else null

            comment = if (comments != null && commentsList != null && jsonComment != null) {
                CommentPreview.fromJson(jsonComment, cache)
            } else {
                null
            }

            // Without a preview, the entry is built from the video.items array; with one, the
            // wrapper itself is parsed as a single video.
            if (comment == null) {
                val sourceId = wrapper.optInt("source_id")
                // SparseArray.get gives null for a missing key, so an unknown source id leaves the
                // publisher null.
                val publisher = if (cache == null) null else cache!!.get(sourceId)
                val date = wrapper.optInt("date")
                val video = wrapper.optJSONObject("video")

                // Stays null when video.items is absent; elements that are not objects are
                // skipped, so the list can be shorter than the array.
                var items: ArrayList<Attachment>? = null
                val videos = video?.optJSONArray("items")
                if (videos != null) {
                    val size = videos.length()
                    items = ArrayList<Attachment>(size)
                    val size1 = videos.length()
                    for (i in 0..size1 - 1) {
                        val jsonVideoFile = videos.optJSONObject(i) ?: continue
                        val videoFile = VideoFile(jsonVideoFile)
                        // The owner's name and photo are copied only when the cache has an entry
                        // for the video's owner id.
                        cache?.get(videoFile.ownerId)?.let {
                            videoFile.ownerName = it.name
                            videoFile.ownerPhoto = it.photo
                        }
                        items.add(VideoAttachment(videoFile))
                    }
                }
                return Videos(sourceId, publisher, date, items)
            } else {
                // An entry with a comment preview describes a single video in the wrapper itself
                val videoComment = VideoFile(wrapper)
                val items = ArrayList<Attachment>(1)
                items.add(VideoAttachment(videoComment))
                val cms = wrapper.optJSONObject("comments")
                videoComment.commentsCount = if (cms != null) cms.optInt("count") else 0
                // The source id and date come from the video, and the publisher is looked up by
                // the video's owner id, or is null without a cache.
                val videos = Videos(videoComment.ownerId, if (cache == null) owner else cache.get(videoComment.ownerId), videoComment.date, items, comment)

                return videos
            }
        }

        @JvmStatic
        fun fromVideoFile(videoFile: VideoFile): Videos {
            val publisher = Owner().apply {
                name = videoFile.ownerName
                photo = videoFile.ownerPhoto
                // A positive user id wins over the owner id, so user id 0 with owner id -7 gives
                // -7; the entry's source id is always the owner id.
                id = if (videoFile.userId > 0) videoFile.userId else videoFile.ownerId
            }
            val items = ArrayList<Attachment>(1)
            items.add(VideoAttachment(videoFile))

            return Videos(videoFile.ownerId, publisher, videoFile.date, items)
        }
    }
}
