/*
 * Holds a photo attachment: album, owner, date, text, access key, and two image lists, one for
 * remote images and one for local ones. Instances are duplicated through copyFrom. They are
 * written by serializeTo and read back by the private Serializer constructor in the same field
 * order, and writeToParcel and CREATOR reuse that path for Android Parcels. url is derived from
 * ownerId and id alone, while firstImage and firstLocalImage pick an image from their own list
 * through selectImage.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Image
import com.vk.im.engine.utils.selectImage

class AttachImage : AttachWithId {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var id: Int = 0
    var albumId: Int = 0
    override var ownerId: Int = 0
    var date: Long = 0
    var imageList: MutableList<Image> = ArrayList()
    var localImageList: MutableList<Image> = ArrayList()
    var text: String = ""
    var accessKey: String = ""

    override val isLocal: Boolean
        get() = super.isLocal

    /**
     * Joins owner and photo ids with an underscore after a fixed prefix. For example, ownerId 10
     * and id 7 give the prefix followed by 10_7. Neither image list affects the result.
     */
    override val url: String
        get() = "https://social.example/photo" + ownerId + "_" + id


    constructor()

    constructor(image: AttachImage) {
        copyFrom(image)
    }

    fun copy(): AttachImage = AttachImage(this)

    fun copyFrom(image: AttachImage) {
        localId = image.localId
        syncState = image.syncState
        id = image.id
        albumId = image.albumId
        ownerId = image.ownerId
        date = image.date
        // Fresh lists for the copy, so list edits on one instance do not show up in the other; the
        // Image objects themselves are shared.
        imageList = ArrayList(image.imageList)
        localImageList = ArrayList(image.localImageList)
        text = image.text
        accessKey = image.accessKey
    }

    fun hasLocalImages() = localImageList.isNotEmpty()

    fun hasImages() = imageList.isNotEmpty()

    val firstLocalImage: Image?
        get() = localImageList.selectImage()

    val firstImage: Image?
        get() = imageList.selectImage()

    /**
     * Writes ten values in a fixed order, with date as a Long. deserialize must read them in this
     * exact order and with matching widths, or every later field is misread.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(localId)
        serializer.writeInt(syncState.toInt())
        serializer.writeInt(id)
        serializer.writeInt(albumId)
        serializer.writeInt(ownerId)
        serializer.writeLong(date)
        serializer.writeStreamParcelableList(imageList)
        serializer.writeStreamParcelableList(localImageList)
        serializer.writeString(text)
        serializer.writeString(accessKey)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        Serializer.of(dest).let(::serializeTo)
    }

    override fun describeContents(): Int = 0

    private constructor(serializer: Serializer) {
        deserialize(serializer)
    }

    private fun deserialize(serializer: Serializer) {
        localId = serializer.readInt()
        syncState = AttachSyncState.fromInt(serializer.readInt())
        id = serializer.readInt()
        albumId = serializer.readInt()
        ownerId = serializer.readInt()
        date = serializer.readLong()
        imageList = serializer.createTypedArrayList(Image.CREATOR)!!
        localImageList = serializer.createTypedArrayList(Image.CREATOR)!!
        text = serializer.readString()!!
        accessKey = serializer.readString()!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // AttachImage is a final class, so this is-check accepts only AttachImage instances. All
        // ten fields, including accessKey, take part in both equals and hashCode.
        if (other !is AttachImage) return false
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (id != other.id) return false
        if (albumId != other.albumId) return false
        if (ownerId != other.ownerId) return false
        if (date != other.date) return false
        if (imageList != other.imageList) return false
        if (localImageList != other.localImageList) return false
        if (text != other.text) return false
        if (accessKey != other.accessKey) return false
        return true
    }

    /**
     * Folds each field in with the usual multiply-by-31 step, covering the same fields equals
     * compares, so equal instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + albumId
        result = 31 * result + ownerId
        result = 31 * result + date.hashCode()
        result = 31 * result + imageList.hashCode()
        result = 31 * result + localImageList.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + accessKey.hashCode()
        return result
    }

    override fun toString(): String = "AttachImage(localId=$localId, syncState=$syncState, id=$id, albumId=$albumId, ownerId=$ownerId, date=$date, localImageList=$localImageList)"


    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable machinery
         * looks for it.
         */
        @JvmField
        val CREATOR: Serializer.Creator<AttachImage> = object : Serializer.Creator<AttachImage> {
            override fun createFromSerializer(serializer: Serializer) = AttachImage(serializer)
            override fun newArray(size: Int) = arrayOfNulls<AttachImage>(size)
        }
    }
}
