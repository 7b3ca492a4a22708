/*
 * Models a document attachment as a mutable value: identity and url, file metadata, a local file
 * path and uri, and three lists of remote images, local images and video previews. The API type
 * code decides isVideo, and isAnimated also accepts a gif extension; hasPreview and
 * hasVideoPreview only test the lists. Copies rebuild each list. The Serializer form writes all
 * sixteen fields in one fixed order, which the private constructor reads back.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.VideoPreview

/**
 * Document (file) attachment. [type] is the API's document type (3 gif, 4 image, 6 video, 8 unknown);
 * a document picked on the device carries [localFileUri] until it is uploaded.
 */
class AttachDoc : AttachWithId {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var id: Int = 0
    override var ownerId: Int = 0
    override var url: String = ""
    var title: String = ""
    var extension: String = ""
    var type: Int = 0
    var size: Long = 0
    /** Upload date, seconds. */
    var date: Int = 0
    var accessKey: String = ""
    var localFile: String = ""
    var localFileUri: String = ""
    var remoteImageList: MutableList<Image> = ArrayList()
    var localImageList: MutableList<Image> = ArrayList()
    var videoPreviews: MutableList<VideoPreview> = ArrayList()

    /**
     * True for type 3 or for an extension of gif in any case. For example, type 8 with extension
     * "GIF" still counts as animated, and type 3 counts whatever the extension.
     */
    val isAnimated: Boolean
        get() = type == TYPE_GIF || extension.equals("gif", ignoreCase = true)

    val isVideo: Boolean
        get() = type == TYPE_VIDEO

    /**
     * True as soon as either the remote or the local image list is non-empty.
     */
    fun hasPreview(): Boolean = remoteImageList.isNotEmpty() || localImageList.isNotEmpty()

    fun hasVideoPreview(): Boolean = videoPreviews.isNotEmpty()

    constructor()

    /**
     * Each of the three lists is a new ArrayList over the same elements, so adding to a copy's
     * list leaves the source's list unchanged.
     */
    constructor(doc: AttachDoc) {
        localId = doc.localId
        syncState = doc.syncState
        id = doc.id
        ownerId = doc.ownerId
        url = doc.url
        title = doc.title
        extension = doc.extension
        type = doc.type
        size = doc.size
        date = doc.date
        accessKey = doc.accessKey
        localFile = doc.localFile
        localFileUri = doc.localFileUri
        remoteImageList = ArrayList(doc.remoteImageList)
        localImageList = ArrayList(doc.localImageList)
        videoPreviews = ArrayList(doc.videoPreviews)
    }

    fun copy(): AttachDoc = AttachDoc(this)

    /**
     * Mirrors serializeTo field by field. size is read with readLong to match writeLong, and a
     * null string or list in the stream throws at the !! checks.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        ownerId = s.readInt()
        url = s.readString()!!
        title = s.readString()!!
        extension = s.readString()!!
        type = s.readInt()
        size = s.readLong()
        date = s.readInt()
        accessKey = s.readString()!!
        localFile = s.readString()!!
        localFileUri = s.readString()!!
        remoteImageList = s.readArrayList(Image.CREATOR)!!
        localImageList = s.readArrayList(Image.CREATOR)!!
        videoPreviews = s.readArrayList(VideoPreview.CREATOR)!!
    }

    /**
     * This write order is the stored format. A new field must go in the same place both here and
     * in the Serializer constructor.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeString(url)
        s.writeString(title)
        s.writeString(extension)
        s.writeInt(type)
        s.writeLong(size)
        s.writeInt(date)
        s.writeString(accessKey)
        s.writeString(localFile)
        s.writeString(localFileUri)
        s.writeList(remoteImageList)
        s.writeList(localImageList)
        s.writeList(videoPreviews)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachDoc
        return localId == other.localId && syncState == other.syncState && id == other.id && ownerId == other.ownerId &&
                url == other.url && title == other.title && extension == other.extension && type == other.type &&
                size == other.size && date == other.date && accessKey == other.accessKey &&
                localFile == other.localFile && localFileUri == other.localFileUri &&
                remoteImageList == other.remoteImageList && localImageList == other.localImageList &&
                videoPreviews == other.videoPreviews
    }

    /**
     * Uses only part of what equals compares (ids, sync state, url, title, size and localFile),
     * which keeps equal documents hashing alike. size goes through Long.hashCode, so all 64 bits
     * count.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + ownerId
        result = 31 * result + url.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + localFile.hashCode()
        return result
    }

    override fun toString(): String =
            "AttachDoc(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, extension='$extension', size=$size)"

    companion object {
        /**
         * API type codes tested by isAnimated and isVideo.
         */
        private const val TYPE_GIF = 3
        private const val TYPE_VIDEO = 6

        @JvmField
        val CREATOR: Serializer.Creator<AttachDoc> = object : Serializer.Creator<AttachDoc> {
            override fun createFromSerializer(s: Serializer) = AttachDoc(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachDoc>(size)
        }
    }
}
