/*
 * Holds a photo, the optional profile of whoever placed a tag on it, and the tag id, and passes
 * them through the Serializer stream. serializeTo writes photo, placer and tagId in that order,
 * and CREATOR reads them back the same way. placer may be null in both directions, while photo is
 * forced non-null on read. Equality and hashing rely on the equals and hashCode of PhotoAttachment
 * and UserProfile.
 */
package com.vk.dto.newsfeed

import com.vk.core.serialize.Serializer
import sova.x.UserProfile
import sova.x.attachments.PhotoAttachment

class TagConfirmation : Serializer.StreamParcelableAdapter {
    val photo: PhotoAttachment
    val placer: UserProfile?
    val tagId: Int

    constructor(photo: PhotoAttachment, placer: UserProfile?, tagId: Int) : super() {
        this.photo = photo
        this.placer = placer
        this.tagId = tagId
    }

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(photo)
        s.writeStreamParcelable(placer)
        s.writeInt(tagId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TagConfirmation) return false

        if (photo != other.photo) return false
        if (placer != other.placer) return false
        if (tagId != other.tagId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = photo.hashCode()
        result = 31 * result + (placer?.hashCode() ?: 0)
        result = 31 * result + tagId
        return result
    }

    override fun toString(): String {
        return "TagConfirmation(photo=$photo, placer=$placer, tagId=$tagId)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<TagConfirmation> {
            override fun createFromSerializer(s: Serializer): TagConfirmation {
                // If the photo slot in the stream holds null, the !! throws rather than producing
                // a confirmation without a photo.
                return TagConfirmation(s.readStreamParcelable<PhotoAttachment>(PhotoAttachment::class.java.classLoader)!!, s.readStreamParcelable<UserProfile>(UserProfile::class.java.classLoader), s.readInt())
            }

            override fun newArray(size: Int): Array<TagConfirmation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
