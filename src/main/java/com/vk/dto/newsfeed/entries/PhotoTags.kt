/*
 * Models a newsfeed entry that lists tagged photos from one source, and exposes them to the feed
 * as attachments plus an owner through the NewsfeedItem and AttachmentHolder roles. parse builds
 * it from JSON, looks up the publisher by source_id in the supplied owner map, and wraps each tag
 * item as a PhotoAttachment. serializeTo writes the attachments as a count followed by one
 * parcelable each, and CREATOR reads the same layout back. Equality and hashing use postId,
 * sourceId and date.
 */
package com.vk.dto.newsfeed.entries

import android.util.SparseArray
import com.vk.core.serialize.Serializer
import sova.x.attachments.Attachment
import com.vk.dto.newsfeed.AttachmentHolder
import com.vk.dto.newsfeed.NewsfeedItem
import com.vk.dto.newsfeed.Owner
import com.vk.dto.photo.Photo
import org.json.JSONObject
import sova.x.attachments.PhotoAttachment

class PhotoTags : NewsEntry, NewsfeedItem, AttachmentHolder {
    val postId: Int
    val sourceId: Int
    val publisher: Owner?
    val date: Int
    val items: ArrayList<Attachment>?
    val count: Int

    override val type: Int
        get() = 7

    override val owner: Owner?
        get() = publisher

    override val attachments: List<Attachment>?
        get() = items

    /**
     * A post id string exists only when there is exactly one attachment and it is a
     * PhotoAttachment; ownerId 3 and photoId 9 give "photo3_9", and every other case, including
     * null or several items, returns an empty string.
     */
    override val wallPostId: String
        get() {
            if (items?.size == 1) {
                val first = items.first()
                if (first is PhotoAttachment) return "photo${first.ownerId}_${first.photoId}"
            }
            return ""
        }

    /**
     * Follows the same single-photo rule as wallPostId but without the prefix, so the same example
     * gives "3_9".
     */
    override val ownerPostId: String
        get() {
            if (items?.size == 1) {
                val first = items.first()
                if (first is PhotoAttachment) return "${first.ownerId}_${first.photoId}"
            }
            return ""
        }

    constructor(
        postId: Int,
        sourceId: Int,
        publisher: Owner?,
        date: Int,
        items: ArrayList<Attachment>?,
        count: Int
    ) : super() {
        this.postId = postId
        this.sourceId = sourceId
        this.publisher = publisher
        this.date = date
        this.items = items
        this.count = count
    }

    override fun serializeTo(s: Serializer) {
        with(s) {
            writeInt(postId)
            writeInt(sourceId)
            writeParcelable(publisher)
            writeInt(date)

            // A null items list is written as size 0, so CREATOR reads it back as an empty list
            // rather than null.
            val size = items?.size ?: 0
            writeInt(size)

            for (i in 0 until size) {
                writeParcelable(items?.get(i))
            }

            writeInt(count)
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is PhotoTags -> {
                postId == other.postId && sourceId == other.sourceId && date == other.date
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + postId
        result = 31 * result + sourceId
        result = 31 * result + date
        return result
    }

    override fun toString(): String {
        return "PhotoTags(postId=$postId, sourceId=$sourceId, publisher=$publisher, date=$date, " +
                "items=$items, count=$count)"
    }

    companion object {

        @JvmField
        val CREATOR = object : Serializer.Creator<PhotoTags> {

            override fun createFromSerializer(s: Serializer): PhotoTags {
                val postId = s.readInt()
                val sourceId = s.readInt()
                val owner = s.readParcelable<Owner>(Owner::class.java.classLoader)
                val date = s.readInt()

                val size = s.readInt()
                val items = ArrayList<Attachment>(size)
                for (i in 0 until size) {
                    // Throws NullPointerException if any attachment reads back as null.
                    val item = s.readParcelable<Attachment>(Attachment::class.java.classLoader)!!
                    items.add(item)
                }

                val count = s.readInt()
                return PhotoTags(postId, sourceId, owner, date, items, count)
            }

            override fun newArray(size: Int): Array<PhotoTags?> {
                return arrayOfNulls(size)
            }
        }

        fun parse(json: JSONObject, profiles: SparseArray<Owner>?): PhotoTags {
            val postId = json.optInt("post_id")
            val sourceId = json.optInt("source_id")
            // owner is null when profiles is null or has no entry for sourceId.
            val owner = profiles?.get(sourceId)
            val date = json.optInt("date")

            var count = 0
            var attachments: ArrayList<Attachment>? = null
            val tags = json.optJSONObject("photo_tags")
            if (tags != null) {
                val items = tags.optJSONArray("items")
                if (items != null && items != null) {
                    attachments = ArrayList<Attachment>(items.length())
                    for (i in 0 until items.length()) {
                        // Entries that are not JSON objects are skipped, and each object that is
                        // kept is wrapped first as a Photo and then as a PhotoAttachment.
                        val item = items.optJSONObject(i)
                        if (item != null) {
                            attachments.add(PhotoAttachment(Photo(item)))
                        }
                    }
                }
                // An explicit count value takes priority; otherwise the number of parsed
                // attachments is used, so two parsed photos and no count field give 2, and no
                // items array gives 0. Without photo_tags, count stays 0 and attachments stays
                // null.
                count = tags.optInt("count", attachments?.size ?: 0)
            }

            return PhotoTags(postId, sourceId, owner, date, attachments, count)
        }
    }
}
