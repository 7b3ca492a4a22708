/*
 * Represents a newsfeed block of article items, built either from a JSON object by parse or from a
 * Serializer stream by CREATOR. parse reads the block id, type and track code, and turns each
 * article object into a LatestNewsItem that carries the same track code and block type. It also
 * wraps the track code in a TrackData whose tracked flag starts false. serializeTo and CREATOR
 * must keep the same field order of int, int, list, then parcelable. Equality and hashing look
 * only at blockId and blockType.
 */
package com.vk.dto.newsfeed.entries

import com.vk.core.serialize.Serializer
import org.json.JSONException
import org.json.JSONObject

/**
 * Пачка новостей
 */
class LatestNews : NewsEntry {
    val blockId: Int
    val blockType: Int
    /**
     * Null when the parsed JSON had no articles array, and an empty list when the array existed
     * but held no objects.
     */
    val items: ArrayList<LatestNewsItem>?
    val trackData: TrackData

    constructor(
        blockId: Int,
        blockType: Int,
        items: ArrayList<LatestNewsItem>?,
        trackData: TrackData
    ) : super() {
        this.blockId = blockId
        this.blockType = blockType
        this.items = items
        this.trackData = trackData
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(blockId)
        s.writeInt(blockType)
        s.writeList(items)
        s.writeParcelable(trackData)
    }

    override val type: Int
        get() = 20

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is LatestNews -> {
                blockId == other.blockId && blockType == other.blockType
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + blockId
        result = 31 * result + blockType
        return result
    }

    override fun toString(): String {
        return "LatestNews(blockId=$blockId, blockType=$blockType, items=$items, trackData=$trackData)"
    }

    /**
     * Holds the block's track code and whether the block has been tracked; after construction,
     * only markTracked changes tracked, because both setters are private.
     */
    class TrackData(
        trackCode: String? = null,
        tracked: Boolean = false
    ) : Serializer.StreamParcelableAdapter() {
        var trackCode: String? = trackCode
            private set
        var tracked: Boolean = tracked
            private set

        /**
         * Отмечает блок как отслеженный; аргумент не учитывается.
         */
        fun markTracked(tracked: Boolean) {
            this.tracked = true
        }

        override fun serializeTo(s: Serializer) {
            s.writeString(trackCode)
            s.writeBoolean(tracked)
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is TrackData -> {
                    trackCode == other.trackCode && tracked == other.tracked
                }
                else -> false
            }
        }

        /**
         * With trackCode null and tracked true the result is 31 * 0 + 1 = 1, because a null string
         * hashes to 0.
         */
        override fun hashCode(): Int {
            var result = trackCode.hashCode()
            result = 31 * result + if (tracked) 1 else 0
            return result
        }

        override fun toString(): String {
            return "TrackData(trackCode=$trackCode, tracked=$tracked)"
        }

        companion object {
            @JvmField
            val CREATOR = object : Serializer.Creator<TrackData> {
                override fun createFromSerializer(s: Serializer): TrackData = TrackData(s.readString(), s.readBoolean())
                override fun newArray(size: Int): Array<TrackData?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<LatestNews> {
            // The trackData assertion throws NullPointerException if the parcelable reads back as
            // null, while items is passed on without any null check.
            override fun createFromSerializer(s: Serializer): LatestNews {
                return LatestNews(
                    blockId = s.readInt(),
                    blockType = s.readInt(),
                    items = s.readArrayList(LatestNewsItem.CREATOR),
                    trackData = s.readParcelable<TrackData>(TrackData::class.java.classLoader)!!
                )
            }
            override fun newArray(size: Int): Array<LatestNews?> = arrayOfNulls(size)
        }

        @Throws(JSONException::class)
        fun parse(json: JSONObject): LatestNews {
            // optInt gives 0 for a missing block_id or block_type, and optString with a null
            // fallback leaves trackCode null when trackcode is absent.
            val blockId = json.optInt("block_id")
            val blockType = json.optInt("block_type")
            val trackCode = json.optString("trackcode", null)
            val jsonArray = json.optJSONArray("articles")
            val items = jsonArray?.let { arr ->
                ArrayList<LatestNewsItem>(arr.length()).apply {
                    for (i in 0 until arr.length())
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array; an array of three entries whose second entry is
                        // a string yields two items.
                        arr.optJSONObject(i)?.let { LatestNewsItem.parse(it, trackCode, blockType) }?.let(::add)
                }
            }
            return LatestNews(blockId = blockId, blockType = blockType, items = items, trackData = TrackData(trackCode))
        }
    }
}
