/*
 * Describes one image by width, height and URL, orders images by pixel area, and writes them to a
 * Serializer stream or an Android Parcel through the same serializeTo path. The private Serializer
 * constructor reads the fields back in the order serializeTo writes them: width, height, then url.
 */
package com.vk.im.engine.models

import android.os.Parcel

import com.vk.core.serialize.Serializer

/**
 * Модель изображения с шириной, высотой и ссылкой.
 * Если ширина/высота не известны, они = -1
 */
class Image : Comparable<Image>, Serializer.StreamParcelable {

    var width = UNKNOWN_SIZE
    var height = UNKNOWN_SIZE
    var url = ""

    /**
     * An unknown side of -1 makes the area negative or misleading; for example, -1 × 300 gives
     * -300, and -1 × -1 gives 1.
     */
    val area: Int
        get() = width * height

    @JvmOverloads
    constructor(width: Int = UNKNOWN_SIZE, height: Int = UNKNOWN_SIZE, url: String = "") {
        this.width = width
        this.height = height
        this.url = url
    }

    constructor(image: Image) {
        width = image.width
        height = image.height
        url = image.url
    }

    private constructor(s: Serializer) {
        width = s.readInt()
        height = s.readInt()
        // A null string from the stream becomes an empty url, so url never holds null.
        url = s.readString() ?: ""
    }

    /**
     * Compares by area alone, so two different images of equal size compare as 0 while equals
     * reports them unequal; for example, 100×200 and 200×100 both give 20000.
     */
    override fun compareTo(other: Image): Int {
        val leftResult = width * height
        val rightResult = other.width * other.height
        return when {
            leftResult < rightResult -> -1
            leftResult > rightResult -> 1
            else -> 0
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(width)
        s.writeInt(height)
        s.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) {
            return false
        }

        other as Image

        if (width != other.width) return false
        if (height != other.height) return false
        if (url != other.url) return false
        return true
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "Image(width=$width, height=$height, url='$url')"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<Image> = object : Serializer.Creator<Image> {
            override fun createFromSerializer(s: Serializer): Image {
                return Image(s)
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }

        const val UNKNOWN_SIZE = -1
    }

}
