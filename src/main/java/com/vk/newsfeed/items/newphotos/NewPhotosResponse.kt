/*
 * Carries the result of a new-photos lookup and round-trips it through a Serializer. serializeTo
 * writes a version int, the flag, the count and the URL array in that order, and CREATOR reads
 * them back in the same order, ignoring the version.
 */
package com.vk.newsfeed.items.newphotos

import com.vk.core.serialize.Serializer

class NewPhotosResponse(val hasNewPhotos: Boolean, val count: Int, val photoUrls: Array<String>) : Serializer.StreamParcelableAdapter() {

    private val version = 1

    /**
     * The no-argument form means nothing to show: false, zero, no URLs.
     */
    constructor() : this(false, 0, emptyArray())

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(version)

        serializer.writeBoolean(hasNewPhotos)
        serializer.writeInt(count)

        val urlsList = photoUrls.toList()
        serializer.writeStringArray(urlsList.toTypedArray())
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<NewPhotosResponse> = object : Serializer.CreatorAdapter<NewPhotosResponse>() {

            override fun createFromSerializer(serializer: Serializer): NewPhotosResponse {
                // version
                serializer.readInt()

                val hasNewPhotos = serializer.readBoolean()
                val count = serializer.readInt()

                // A null array becomes empty and null entries are dropped.
                val photoUrls: Array<String> = serializer.readStringArray()?.mapNotNull { it }?.toTypedArray() ?: emptyArray()

                return NewPhotosResponse(hasNewPhotos, count, photoUrls)
            }

            override fun newArray(size: Int) = arrayOfNulls<NewPhotosResponse>(size)
        }
    }

}
