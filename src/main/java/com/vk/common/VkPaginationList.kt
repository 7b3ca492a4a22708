/*
 * Holds one page of items with its total count and more-available flag, and writes and reads that
 * page through Serializer. serializeTo writes the list, then the count, then the flag, and CREATOR
 * reads them back in that same order, so the two must change together.
 */
package com.vk.common

import com.vk.core.serialize.Serializer

class VkPaginationList<out T : Serializer.StreamParcelable>(val items: ArrayList<@UnsafeVariance T>,
                                                            val count: Int, val hasMore: Boolean)
    : Serializer.StreamParcelableAdapter() {

    /**
     * Empty page: no items, count 0, no more.
     */
    constructor() : this(ArrayList(), 0, false)

    override fun serializeTo(serializer: Serializer) {
        serializer.writeStreamParcelableList(items)
        serializer.writeInt(count)
        serializer.writeBoolean(hasMore)
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<Serializer.StreamParcelable> = object : Serializer.CreatorAdapter<Serializer.StreamParcelable>() {
            override fun newArray(size: Int) = arrayOfNulls<Serializer.StreamParcelable>(size)
            // Kotlin evaluates arguments left to right, which matches the write order. A null list
            // is read back as an empty one.
            override fun createFromSerializer(serializer: Serializer) = VkPaginationList<Serializer.StreamParcelable>(serializer.readStreamParcelableArrayList(Serializer.StreamParcelable::class.java.classLoader) ?: ArrayList(), serializer.readInt(), serializer.readBoolean())
        }
    }
}
