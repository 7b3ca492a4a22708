/*
 * Pairs a Mask with a revision number and stores both through a Serializer, writing the mask
 * before the revision.
 */
package com.vk.dto.masks

import com.vk.core.serialize.Serializer

class CachedMask(
        val mask: Mask,
        val revision: Int)
    : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(mask)
        s.writeInt(revision)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<CachedMask> = object : Serializer.CreatorAdapter<CachedMask>() {
            // Reads fields in the order serializeTo writes them; a null mask read from the stream
            // throws a NullPointerException.
            override fun createFromSerializer(s: Serializer) = CachedMask(
                    s.readStreamParcelable<Mask>(Mask::class.java.classLoader)!!,
                    s.readInt())

            override fun newArray(size: Int): Array<CachedMask?> = arrayOfNulls(size)
        }
    }
}
