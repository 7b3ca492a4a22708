package com.vk.video

import com.vk.core.serialize.Serializer

/**
 * Fields are written as ownerId, videoId, position, updateTime; CREATOR reads them back in this
 * same order, so any change must be made in both places.
 */
class CachedVideoPosition(val ownerId: Int, val videoId: Int, val position: Long, val updateTime: Long) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(ownerId)
        serializer.writeInt(videoId)
        serializer.writeLong(position)
        serializer.writeLong(updateTime)
    }

    companion object {
        /**
         * Reads the four fields in the exact order serializeTo writes them: two ints, then two
         * longs.
         */
        @JvmField val CREATOR: Serializer.Creator<CachedVideoPosition> = object : Serializer.CreatorAdapter<CachedVideoPosition>() {
            public override fun createFromSerializer(serializer: Serializer): CachedVideoPosition {
                return CachedVideoPosition(
                        ownerId = serializer.readInt(),
                        videoId = serializer.readInt(),
                        position = serializer.readLong(),
                        updateTime = serializer.readLong()
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<CachedVideoPosition>(size)
        }
    }

}
