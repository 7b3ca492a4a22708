/*
 * Wraps a mutable list of Image values, serializes it as a stream-parcelable list, and picks the
 * image whose area best matches a requested size. The primary constructor and the list property
 * share the caller's list rather than copying it. The ImageList copy constructor and copy() build
 * a new list that still holds the same Image objects.
 */
package com.vk.im.engine.models

import android.os.Parcel

import com.vk.core.serialize.Serializer

import kotlin.math.abs

class ImageList : Serializer.StreamParcelable, Iterable<Image> {

    private val images: MutableList<Image>

    @JvmOverloads
    constructor(images: MutableList<Image> = mutableListOf()) {
        this.images = images
    }

    /**
     * Copies list.images, so copy() and the source keep separate lists.
     */
    constructor(list: ImageList) {
        images = list.images.toMutableList()
    }

    constructor(image: Image) {
        images = mutableListOf(image)
    }

    /**
     * Reads the list that serializeTo wrote; a null list from the stream throws here.
     */
    private constructor(s: Serializer) : this(s.readStreamParcelableArrayList(Image.CREATOR)!!)

    val list: MutableList<Image>
        get() = images

    fun copy(): ImageList = ImageList(this)

    fun add(image: Image): Boolean {
        return images.add(image)
    }

    fun isEmpty(): Boolean {
        return images.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return images.isNotEmpty()
    }

    override fun iterator(): MutableIterator<Image> {
        return images.iterator()
    }

    fun firstOrNull(): Image? = images.firstOrNull()

    /**
     * Returns null for an empty list, and returns the only element of a one-element list even if
     * its url is empty. Otherwise it skips images with empty urls and keeps the first one with the
     * smallest absolute area difference. For example, a 100×100 request (10000) against 50×50
     * (2500) and 120×100 (12000) gives differences of 7500 and 2000, so the second wins. If every
     * url is empty, the result is null.
     */
    fun findClosest(newWidth: Int, newHeight: Int): Image? {
        if (images.isEmpty()) {
            return null
        }

        if (images.size == 1) {
            return images[0]
        }

        val area = newWidth * newHeight
        var result: Image? = null
        var currentDifference = Integer.MAX_VALUE
        for (i in images.indices) {
            val image = images[i]
            if (image.url.isEmpty()) continue

            val difference = abs(area - image.area)
            if (difference < currentDifference) {
                currentDifference = difference
                result = image
            }
        }

        return result
    }

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelableList(images)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageList) return false

        if (images != other.images) return false

        return true
    }

    override fun hashCode(): Int {
        return images.hashCode()
    }

    override fun toString(): String {
        return "ImageList(list=$images)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<ImageList> = object : Serializer.Creator<ImageList> {
            override fun createFromSerializer(s: Serializer): ImageList {
                return ImageList(s)
            }

            override fun newArray(size: Int): Array<ImageList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
