/*
 * Describes a sticker by id, two image lists and an animation URL, and serializes these fields in
 * the order the Serializer constructor reads them back. The defaults give id -1, empty lists and
 * no animation. getEmpty returns one shared instance built from those defaults.
 */
package com.vk.im.engine.models

import android.os.Parcel

import com.vk.core.serialize.Serializer

data class Sticker @JvmOverloads constructor(
        val id: Int = -1,
        val images: ImageList = ImageList(),
        val imagesWithBg: ImageList = ImageList(),
        val animationUrl: String = ""
) : Serializer.StreamParcelable {

    /**
     * Throws if the stream yields a null list or string, unlike Image, which falls back to an
     * empty url.
     */
    constructor(s: Serializer) : this(
            s.readInt(),
            s.readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!,
            s.readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!,
            s.readString()!!
    )

    val hasAnimation: Boolean
        get() {
            return animationUrl.isNotEmpty()
        }

    val hasNoImages: Boolean
        get() {
            return images.isEmpty()
        }

    val imageList: ImageList
        get() {
            return images
        }

    override fun serializeTo(s: Serializer) {
        s.writeInt(id)
        s.writeStreamParcelable(images)
        s.writeStreamParcelable(imagesWithBg)
        s.writeString(animationUrl)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<Sticker> = object : Serializer.Creator<Sticker> {
            override fun createFromSerializer(s: Serializer): Sticker = Sticker(s)

            override fun newArray(size: Int): Array<Sticker?> = arrayOfNulls(size)
        }

        /**
         * This is a single shared instance, and its ImageList fields can be changed through add,
         * so any such change shows in every later getEmpty result.
         */
        private val EMPTY = Sticker()

        fun getEmpty(): Sticker = EMPTY
    }
}
