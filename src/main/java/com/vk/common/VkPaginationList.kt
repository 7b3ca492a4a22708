package com.vk.common

import com.vk.core.serialize.Serializer

class VkPaginationList<out T : Serializer.StreamParcelable>(val items: ArrayList<@UnsafeVariance T>,
                                                            val count: Int, val hasMore: Boolean)
    : Serializer.StreamParcelableAdapter() {

    constructor() : this(ArrayList(), 0, false)

    /**
     * Writes items, count, hasMore in this order. CREATOR reads them back in the same order, so
     * both must change together.
     */
    override fun a(serializer: Serializer) {
        serializer.c(items)
        serializer.a(count)
        serializer.a(hasMore)
    }

    companion object {
        @JvmField val CREATOR: Serializer.c<Serializer.StreamParcelable> = object : Serializer.d<Serializer.StreamParcelable>() {
            override fun newArray(size: Int) = arrayOfNulls<Serializer.StreamParcelable>(size)
            // A null item list read back becomes an empty list.
            override fun a(serializer: Serializer) = VkPaginationList<Serializer.StreamParcelable>(serializer.c(Serializer.StreamParcelable::class.java.classLoader) ?: ArrayList(), serializer.d(), serializer.a())
        }
    }
}
