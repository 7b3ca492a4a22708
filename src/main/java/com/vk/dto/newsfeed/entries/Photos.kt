/*
 * Holds a newsfeed entry made of one or more photo attachments. It can be built three ways: from a
 * feed JSON object by parse, from a single Photo by fromPhoto, or from a Serializer stream by
 * CREATOR. serializeTo writes the fields in the same order CREATOR reads them. Per-photo state
 * such as width, size, like and repost flags goes through the last attachment when it is a
 * PhotoAttachment, so those accessors reflect only that one photo. Equality and hashing look only
 * at postId, sourceId and date.
 */
package com.vk.dto.newsfeed.entries

import android.util.SparseArray
import com.vk.core.serialize.Serializer
import com.vk.dto.common.Attachment
import com.vk.dto.newsfeed.AttachmentHolder
import com.vk.dto.newsfeed.CommentPreview
import com.vk.dto.newsfeed.NewsVisitable
import com.vk.dto.newsfeed.NewsfeedItem
import com.vk.dto.newsfeed.Owner
import com.vk.dto.photo.Photo
import org.json.JSONObject
import sova.x.attachments.PhotoAttachment

/**
 * count is the total reported for the entry, which can be larger than items.size because parse
 * takes it from the JSON "count" when present.
 */
class Photos(
        val type: Int,
        val postId: Int,
        val sourceId: Int,
        val publisher: Owner?,
        val date: Int,
        val items: ArrayList<Attachment>?,
        val count: Int,
        val comment: CommentPreview? = null
) : NewsEntry(), NewsfeedItem, NewsVisitable, AttachmentHolder {

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<Photos> = object : Serializer.Creator<Photos> {
            // Fields are read in exactly the order serializeTo writes them, with the item count
            // just before the items, so both sides must change together.
            override fun createFromSerializer(serializer: Serializer): Photos {
                val type = serializer.readInt()
                val postId = serializer.readInt()
                val sourceId = serializer.readInt()
                val owner = serializer.readStreamParcelable<Owner>(Owner::class.java.classLoader)
                val date = serializer.readInt()
                val size = serializer.readInt()
                // A stored size of 0 yields an empty list rather than null.
                val items = ArrayList<Attachment>(size).apply {
                    (0 until size).forEach {
                        // The `!!` makes a null attachment in the stream throw instead of being
                        // skipped.
                        add(serializer.readStreamParcelable<Attachment>(Attachment::class.java.classLoader)!!)
                    }
                }
                val count = serializer.readInt()
                val comment = serializer.readStreamParcelable<CommentPreview?>(CommentPreview::class.java.classLoader)
                return Photos(type, postId, sourceId, owner, date, items, count, comment)
            }

            override fun newArray(size: Int): Array<Photos?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Wraps one Photo as a single-item POST_TYPE_PHOTO entry with count 1. The publisher is
         * filled from photo.user when present; otherwise only its id is set, to the photo's owner.
         */
        @JvmStatic
        fun fromPhoto(photo: Photo): Photos {
            val items = ArrayList<Attachment>().apply {
                add(PhotoAttachment(photo))
            }
            return Photos(POST_TYPE_PHOTO, photo.postId, photo.ownerId, Owner().apply {
                if (photo.user != null) {
                    id = photo.user.uid
                    name = photo.user.fullName
                    this.photo = photo.user.photo
                } else {
                    id = photo.ownerId
                }
            }, photo.date, items, 1)
        }

        /**
         * If the JSON carries a comments list, the object itself is parsed as one Photo with the
         * last comment as its preview. Otherwise it is read as a feed item whose photos sit under
         * photos.items.
         */
        fun parse(json: JSONObject, owners: SparseArray<Owner>?): Photos {
            val comment = json.optJSONObject("comments")
                    ?.optJSONArray("list")?.let {
                // For a list of 3 comments the index is 2; an empty list gives -1, optJSONObject
                // returns null, and the feed branch is taken.
                val index = it.length() - 1
                it.optJSONObject(index)?.let { commentJSON ->
                    CommentPreview.fromJson(commentJSON, owners)
                }
            }
            if (comment != null) {
                val photo = Photo(json)
                // In this branch the photo id serves as postId, its ownerId as sourceId, and the
                // type is always POST_TYPE_MEDIA.
                return Photos(POST_TYPE_MEDIA, photo.id, photo.ownerId, owners?.get(photo.ownerId), photo.date,
                        ArrayList<Attachment>(1).apply { add(PhotoAttachment(photo)) }, 1, comment)
            } else {
                // Only "wall_photo" maps to POST_TYPE_PHOTO (9); any other or missing type becomes
                // POST_TYPE_MEDIA (1).
                val type = json.optString("type").let {
                    when (it) {
                        "wall_photo" -> POST_TYPE_PHOTO
                        else -> POST_TYPE_MEDIA
                    }
                }
                val postId = json.optInt("post_id")
                val sourceId = json.optInt("source_id")
                val owner = owners?.get(sourceId)
                val data = json.optInt("date")
                val photosJSON = json.optJSONObject("photos")
                val items = photosJSON?.optJSONArray("items")?.let {
                    ArrayList<Attachment>(it.length()).apply {
                        (0 until it.length()).forEach { index ->
                            val photoJSON = it.optJSONObject(index)
                            // Array elements that are not objects are skipped, so items can be
                            // shorter than the JSON array.
                            if (photoJSON != null) {
                                val photo = Photo(photoJSON)
                                // Each photo takes the entry's post_id, overriding whatever the
                                // photo JSON held.
                                photo.postId = postId
                                PhotoAttachment(photo).let {
                                    add(it)
                                }
                            }
                        }
                    }
                }
                val size = items?.size ?: 0
                // Falls back to the parsed item count: 3 items and no "count" give 3; a missing
                // photos object leaves items null and count 0.
                val count = photosJSON?.optInt("count", size) ?: size
                return Photos(type, postId, sourceId, owner, data, items, count)
            }
        }

        const val POST_TYPE_MEDIA = 1
        const val POST_TYPE_PHOTO = 9
    }

    override fun attachments(): List<Attachment>? {
        return items
    }

    override fun type() = type

    override fun owner() = publisher

    /**
     * Only a single-item entry yields an id, formatted like "photo5_42" for ownerId 5 and id 42.
     * Zero or several items, or a last item that is not a PhotoAttachment, give null.
     */
    override fun postId() = if (items?.size == 1) {
        photoAttachment()?.photo?.run {
            "photo${ownerId}_$id"
        }
    } else {
        null
    }

    /**
     * Same single-item rule as postId but without the prefix, e.g. "5_42".
     */
    override fun ownerId() = if (items?.size == 1) {
        photoAttachment()?.photo?.run {
            "$ownerId" + "_$id"
        }
    } else {
        null
    }

    /**
     * Returns null when items is null or empty or the last item is not a PhotoAttachment; the size
     * and flag accessors below then default to 0 or false, and their setters do nothing.
     */
    fun photoAttachment() = items?.lastOrNull() as? PhotoAttachment

    override fun getWidth(): Int = photoAttachment()?.photo?.width ?: 0

    override fun setWidth(value: Int) {
        photoAttachment()?.photo?.width = value
    }

    override fun getSize(): Int = photoAttachment()?.photo?.size ?: 0

    override fun setSize(value: Int) {
        photoAttachment()?.photo?.size = value
    }

    override fun getHeight(): Int = photoAttachment()?.photo?.height ?: 0

    override fun setHeight(value: Int) {
        photoAttachment()?.photo?.height = value
    }

    /**
     * The repost count is fixed at 0 and comments are reported as not allowed; the matching
     * setters ignore their value.
     */
    override fun getRepostCount(): Int = 0

    override fun setRepostCount(value: Int) {

    }

    override fun isCanRepost() = photoAttachment()?.photo?.canRepost ?: false

    override fun setCanRepost(value: Boolean) {
        photoAttachment()?.photo?.canRepost = value
    }

    override fun isCanComment() = false

    override fun setCanComment(value: Boolean) {

    }

    override fun isCanLike() = photoAttachment()?.photo?.canLike ?: false

    override fun setCanLike(value: Boolean) {
        photoAttachment()?.photo?.canLike = value
    }

    override fun isLiked() = photoAttachment()?.photo?.liked ?: false

    override fun setLiked(value: Boolean) {
        photoAttachment()?.photo?.liked = value
    }

    override fun getExtraText(): String? = null

    override fun accept(item: NewsfeedItem) {
        super<NewsfeedItem>.accept(item)
    }

    /**
     * A null items list is written as size 0 with no elements.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.apply {
            writeInt(type)
            writeInt(postId)
            writeInt(sourceId)
            writeStreamParcelable(publisher)
            writeInt(date)
            writeInt(items?.size ?: 0)
            val size = items?.size ?: 0
            (0 until size).forEach {
                writeStreamParcelable(items!![it])
            }
            writeInt(count)
            writeStreamParcelable(comment)
        }
    }

    /**
     * Entries with the same postId, sourceId and date are equal even if type, items, count or
     * comment differ.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is Photos) {
            postId == other.postId && sourceId == other.sourceId && date == other.date
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Combines the same three fields as equals, so equal entries hash alike. For postId 1,
        // sourceId 2 and date 3: 31*(31*(1+527)+2)+3 = 507473. Int overflow wraps silently.
        return 31 * (31 * (postId + 17 * 31) + sourceId) + date
    }

    override fun toString(): String {
        return "Photos(type=$type, postId=$postId, sourceId=$sourceId, publisher=$publisher, date=$date, items=$items, count=$count, comment=$comment)"
    }

}
