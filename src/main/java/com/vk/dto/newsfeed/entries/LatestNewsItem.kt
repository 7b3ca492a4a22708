/*
 * Describes one article inside a LatestNews block: its image, title, date, source title and the
 * post it points to, plus the block's track code and type that parse copies in. The owner and post
 * ids build both post id strings, and they also drive equality, hashing and the opened event that
 * logOpened sends through StatsTracker. Serialization writes eight fields in a fixed order, and
 * CREATOR reads them back in that same order.
 */
package com.vk.dto.newsfeed.entries

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image
import org.json.JSONException
import org.json.JSONObject
import sova.x.data.StatsTracker

class LatestNewsItem : NewsEntry {
    val image: Image?
    private val postId: Int
    val title: String?
    val date: Int
    private val ownerId: Int
    val sourceTitle: String?
    var trackCode: String?
        private set
    var blockType: Int
        private set

    override val type: Int
        get() = 20

    /**
     * Joins the owner and post ids with an underscore: ownerId -5 and postId 42 give "-5_42", and
     * wallPostId adds the "wall" prefix to give "wall-5_42".
     */
    override val ownerPostId: String
        get() = "${ownerId}_$postId"

    override val wallPostId: String
        get() = "wall${ownerId}_$postId"

    constructor(
        image: Image?,
        postId: Int,
        title: String?,
        date: Int,
        ownerId: Int,
        sourceTitle: String?,
        trackCode: String?,
        blockType: Int
    ) : super() {
        this.image = image
        this.postId = postId
        this.title = title
        this.date = date
        this.ownerId = ownerId
        this.sourceTitle = sourceTitle
        this.trackCode = trackCode
        this.blockType = blockType
    }

    override fun serializeTo(s: Serializer) {
        s.writeParcelable(image)
        s.writeInt(postId)
        s.writeString(title)
        s.writeInt(date)
        s.writeInt(ownerId)
        s.writeString(sourceTitle)
        s.writeString(trackCode)
        s.writeInt(blockType)
    }

    /**
     * Two items are equal when they point to the same post, whatever their title, image or track
     * data.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is LatestNewsItem -> {
                ownerId == other.ownerId && postId == other.postId
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + ownerId
        result = 31 * result + postId
        return result
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<LatestNewsItem> {
            override fun createFromSerializer(s: Serializer): LatestNewsItem {
                return LatestNewsItem(
                    image = s.readParcelable<Image>(Image::class.java.classLoader),
                    postId = s.readInt(),
                    title = s.readString(),
                    date = s.readInt(),
                    ownerId = s.readInt(),
                    sourceTitle = s.readString(),
                    trackCode = s.readString(),
                    blockType = s.readInt()
                )
            }
            override fun newArray(size: Int): Array<LatestNewsItem?> = arrayOfNulls(size)
        }

        @Throws(JSONException::class)
        fun parse(json: JSONObject, trackCode: String?, blockType: Int): LatestNewsItem {
            return LatestNewsItem(
                image = json.optJSONArray("images")?.let(::Image),
                postId = json.optInt("post_id"),
                title = json.optString("title"),
                date = json.optInt("date"),
                ownerId = json.optInt("owner_id"),
                sourceTitle = json.optJSONObject("source")?.optString("title"),
                trackCode = trackCode,
                blockType = blockType
            )
        }

        /**
         * Sends a grouped_news_action event with action "opened", tagged with the block type,
         * ownerPostId and the track code the item received from its block.
         */
        fun logOpened(item: LatestNewsItem) {
            StatsTracker.event("grouped_news_action")
                .put("type", item.blockType)
                .put("post_id", item.ownerPostId)
                .put("action", "opened")
                .put("track_code", item.trackCode)
                .send()
        }
    }
}
