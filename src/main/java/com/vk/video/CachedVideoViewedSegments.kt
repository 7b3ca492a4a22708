/*
 * Holds the viewed segments of one video, identified by owner, video and a string key, with an
 * optional range, and round-trips them through Serializer. serializeTo writes ownerId, videoId,
 * key, range and segments, and CREATOR reads them back in that order through the secondary
 * constructor, so both must change together.
 */
package com.vk.video

import com.vk.core.serialize.Serializer
import com.vk.core.utils.Range

class CachedVideoViewedSegments(
        val ownerId: Int,
        val videoId: Int,
        val key: String
) : Serializer.StreamParcelableAdapter() {

    /**
     * The list belongs to this instance and is never reassigned; replaceSegments and the secondary
     * constructor change only its contents.
     */
    val segments = ArrayList<Range>()
    var range: Range? = null

    constructor(ownerId: Int, videoId: Int, key: String, range: Range?, segments: ArrayList<Range>?)
            : this(ownerId, videoId, key) {
        this.range = range
        // Elements are copied in, so later changes to the caller's list do not reach this object;
        // a null list leaves segments empty.
        if (segments != null) this.segments.addAll(segments)
    }

    fun replaceSegments(newSegments: List<Range>) {
        segments.apply {
            clear()
            addAll(newSegments)
        }
    }

    override fun serializeTo(serializer: Serializer) {
        with(serializer) {
            writeInt(ownerId)
            writeInt(videoId)
            writeString(key)
            writeStreamParcelable(range)
            writeStreamParcelableList(segments)
        }
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<CachedVideoViewedSegments> = object : Serializer.CreatorAdapter<CachedVideoViewedSegments>() {
            public override fun createFromSerializer(serializer: Serializer): CachedVideoViewedSegments {
                // The range is read with Range's class loader and the list with Range.CREATOR; a
                // null list read here still ends up as an empty segments list through the
                // constructor.
                return CachedVideoViewedSegments(
                        ownerId = serializer.readInt(),
                        videoId = serializer.readInt(),
                        key = serializer.readString(),
                        range = serializer.readStreamParcelable<Range>(Range::class.java.classLoader),
                        segments = serializer.readArrayList(Range.CREATOR)
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<CachedVideoViewedSegments>(size)
        }
    }

}
