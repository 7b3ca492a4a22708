/*
 * Holds a title, description, text color and two images, and moves them through a Serializer
 * stream. serializeTo writes the five fields in a fixed order, and CREATOR reads them back in that
 * same order, so the two must change together. equals and hashCode both use all five fields, so
 * equal objects get equal hashes.
 */
package com.vk.dto.discover

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image

class Info(
        val title: String?,
        val description: String?,
        val textColor: Int,
        val image: Image?,
        val background: Image?)
    : Serializer.StreamParcelableAdapter() {

    /**
     * Field order here is the stream format; adding or moving a field without the same change in
     * createFromSerializer misreads every later field.
     */
    override fun serializeTo(s: Serializer) {
        s.writeString(title)
        s.writeString(description)
        s.writeInt(textColor)
        s.writeStreamParcelable(image)
        s.writeStreamParcelable(background)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is Info ||
            title != other.title ||
            description != other.description ||
            textColor != other.textColor ||
            image != other.image ||
            background != other.background) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Folds each field into x by multiplying by 31 and adding its hash, with null counting as
        // 0; for example, all nulls with textColor 5 give 0, 0, 5, 155, 4805.
        var y = 31
        var x = 0
        x = x * y + (title?.hashCode() ?: 0)
        x = x * y + (description?.hashCode() ?: 0)
        x = x * y + textColor
        x = x * y + (image?.hashCode() ?: 0)
        x = x * y + (background?.hashCode() ?: 0)
        return x
    }

    override fun toString() = "Info(title=$title, description=$description, textColor=$textColor, image=$image, " +
            "background=$background)"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<Info> = object : Serializer.CreatorAdapter<Info>() {

            override fun createFromSerializer(s: Serializer): Info {
                val title = s.readString()
                val description = s.readString()
                val textColor = s.readInt()
                val image = s.readStreamParcelable<Image>(Image::class.java.classLoader)
                val background = s.readStreamParcelable<Image>(Image::class.java.classLoader)
                return Info(title, description, textColor, image, background)
            }

            override fun newArray(size: Int): Array<Info?> = arrayOfNulls(size)
        }
    }
}
