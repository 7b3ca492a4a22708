/*
 * Holds, in seconds, when the new-photos window last started and the time after which photos count
 * as new. Both go through a Serializer as a version int followed by two longs in field order. Only
 * lastShownTime is mutable, so the loader can move the window and save the same object.
 */
package com.vk.newsfeed.items.newphotos

import com.vk.core.serialize.Serializer

class NewPhotosState(var lastShownTime: Long, val lastPhotoTime: Long) : Serializer.StreamParcelableAdapter() {

    private val version = 1

    constructor() : this(0, 0)

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(version)

        serializer.writeLong(lastShownTime)
        serializer.writeLong(lastPhotoTime)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<NewPhotosState> = object : Serializer.CreatorAdapter<NewPhotosState>() {

            override fun createFromSerializer(serializer: Serializer): NewPhotosState {
                // version
                serializer.readInt()

                val lastShownTime = serializer.readLong()
                val lastPhotoTime = serializer.readLong()

                return NewPhotosState(lastShownTime, lastPhotoTime)
            }

            override fun newArray(size: Int) = arrayOfNulls<NewPhotosState>(size)
        }
    }

}
