package com.vk.video

import com.vk.core.serialize.Serializer

/**
 * Fields are written as position, duration, timestamp, updateTime; CREATOR reads them back in this
 * same order, so any change must be made in both places.
 */
class CachedVideoPosition(val position: Int, val duration: Int, val timestamp: Long, val updateTime: Long) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(position)
        serializer.writeInt(duration)
        serializer.writeLong(timestamp)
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
                        position = serializer.readInt(),
                        duration = serializer.readInt(),
                        timestamp = serializer.readLong(),
                        updateTime = serializer.readLong()
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<CachedVideoPosition>(size)
        }
    }

}
