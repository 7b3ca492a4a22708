/*
 * Holds a graffiti attachment: its server identity (id, owner, access key), a remote and a local
 * image list, and its text. It moves that state between instances and through a Serializer. Copies
 * go through copyFrom, which gives the copy its own list objects. Persistence goes through
 * serializeTo and the private Serializer constructor, which must read the fields in exactly the
 * order they were written. Parcel writing reuses serializeTo, and CREATOR rebuilds instances from
 * that same stream.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Image
import com.vk.im.engine.utils.selectImage

class AttachGraffiti : AttachWithId {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var id: Int = 0
    override var ownerId: Int = 0
    var accessKey: String = ""
    var imageList: MutableList<Image> = ArrayList()
    var localImageList: MutableList<Image> = ArrayList()
    var text: String = ""

    override val isLocal: Boolean
        get() = super.isLocal

    val firstLocalImage: Image?
        get() = localImageList.selectImage()

    /**
     * Built from the remote list only, so a graffiti that has only local images reports an empty
     * url when selectImage yields null.
     */
    override val url: String
        get() = imageList.selectImage()?.url ?: ""


    constructor()

    constructor(graffiti: AttachGraffiti) {
        copyFrom(graffiti)
    }

    fun copy(): AttachGraffiti = AttachGraffiti(this)

    fun copyFrom(graffiti: AttachGraffiti) {
        localId = graffiti.localId
        syncState = graffiti.syncState
        id = graffiti.id
        ownerId = graffiti.ownerId
        accessKey = graffiti.accessKey
        // New ArrayList objects, so adding or removing images on the copy leaves the source lists
        // unchanged; the Image elements themselves stay shared.
        imageList = ArrayList(graffiti.imageList)
        localImageList = ArrayList(graffiti.localImageList)
        text = graffiti.text
    }

    /**
     * Field order here is the stream layout: deserialize reads the same eight values in the same
     * order, so adding or moving a field needs the same change in both.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(localId)
        serializer.writeInt(syncState.toInt())
        serializer.writeInt(id)
        serializer.writeInt(ownerId)
        serializer.writeString(accessKey)
        serializer.writeStreamParcelableList(imageList)
        serializer.writeStreamParcelableList(localImageList)
        serializer.writeString(text)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        Serializer.of(dest).let(::serializeTo)
    }

    override fun describeContents(): Int = 0

    /**
     * Reached only through CREATOR, to rebuild an instance from a stream that serializeTo wrote.
     */
    private constructor(serializer: Serializer) {
        deserialize(serializer)
    }

    private fun deserialize(serializer: Serializer) {
        localId = serializer.readInt()
        syncState = AttachSyncState.fromInt(serializer.readInt())
        id = serializer.readInt()
        ownerId = serializer.readInt()
        // The !! turns a null string or list in the stream into a NullPointerException;
        // serializeTo always writes these from non-null fields.
        accessKey = serializer.readString()!!
        imageList = serializer.createTypedArrayList(Image.CREATOR)!!
        localImageList = serializer.createTypedArrayList(Image.CREATOR)!!
        text = serializer.readString()!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachGraffiti
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (id != other.id) return false
        if (ownerId != other.ownerId) return false
        if (imageList != other.imageList) return false
        if (localImageList != other.localImageList) return false
        if (text != other.text) return false
        return true
    }

    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + ownerId
        result = 31 * result + imageList.hashCode()
        result = 31 * result + localImageList.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }

    override fun toString(): String = "AttachGraffiti(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, localImageList=$localImageList)"


    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable machinery
         * looks for it.
         */
        @JvmField
        val CREATOR: Serializer.Creator<AttachGraffiti> = object : Serializer.Creator<AttachGraffiti> {
            override fun createFromSerializer(serializer: Serializer) = AttachGraffiti(serializer)
            override fun newArray(size: Int) = arrayOfNulls<AttachGraffiti>(size)
        }
    }
}
