/*
 * Holds a message's video attachment as a mutable model that can be copied, compared, and written
 * to and rebuilt from a Serializer or an Android Parcel. writeToParcel wraps the Parcel in a
 * Serializer and passes it to serializeTo. CREATOR rebuilds an instance through a private
 * constructor that calls readFrom, so serializeTo and readFrom must keep the same field order.
 * Remote and local cover images are kept in separate lists.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Image
import com.vk.im.engine.utils.CollectionUtils

/**
 * Модель видеозаписи
 */
class AttachVideo : AttachWithId {
    /**
     * A freshly built video starts with syncState DONE and every number at zero.
     */
    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE

    override var id: Int = 0
    override var ownerId: Int = 0

    var title = ""

    var description = ""

    var durationInSeconds: Int = 0

    var width: Int = 0

    var height: Int = 0

    /** Платформа, с которой залито видео */
    var platform = ""

    /** Список ссылок на обложку(превью кадр) видеозаписи */
    var images: List<Image> = ArrayList()

    /** Список ссылок на обложку(превью кадр) видеозаписи. Эти изображения локальные. */
    var localImages: List<Image> = ArrayList()

    /** Путь к видеофайлу, локальный */
    var localFile = ""

    var isProcessing = false

    // Access Key
    var accessKey = ""
    /** When the video was added, in seconds. */
    var date: Int = 0

    constructor()

    /**
     * Delegates to copyFrom, so both ways of copying fill the same fields.
     */
    constructor(video: AttachVideo) {
        copyFrom(video)
    }

    /**
     * Overwrites every field of this instance with the values from video, including date. Each
     * image list is rebuilt as a new ArrayList, so the copy gets its own list objects while
     * sharing the Image elements.
     */
    fun copyFrom(video: AttachVideo) {
        localId = video.localId
        syncState = video.syncState

        id = video.id
        ownerId = video.ownerId

        title = video.title
        description = video.description

        durationInSeconds = video.durationInSeconds
        width = video.width
        height = video.height

        platform = video.platform

        images = ArrayList(video.images)
        localImages = ArrayList(video.localImages)

        localFile = video.localFile
        isProcessing = video.isProcessing
        accessKey = video.accessKey
        date = video.date
    }

    /**
     * Joins ownerId and id with an underscore, so ownerId -7 and id 12 give a path ending in
     * video-7_12.
     */
    override val url: String
        get() = "https://vk.com/video${ownerId}_$id"

    val localImage: Image
        get() = CollectionUtils.pickImage(localImages)

    val image: Image
        get() = CollectionUtils.pickImage(images)

    fun hasLocalImages(): Boolean {
        return localImages.isNotEmpty()
    }

    /**
     * Compares every field except date, so two videos that differ only in date are equal. The
     * image lists are compared element by element, in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachVideo
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (id != other.id) return false
        if (ownerId != other.ownerId) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (durationInSeconds != other.durationInSeconds) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (platform != other.platform) return false
        if (images != other.images) return false
        if (localImages != other.localImages) return false
        if (localFile != other.localFile) return false
        if (isProcessing != other.isProcessing) return false
        if (accessKey != other.accessKey) return false
        return true
    }

    /**
     * Folds the same fields as equals, in the same order, multiplying by 31 at each step and
     * letting Int overflow wrap. date is left out here too, which keeps equal objects at equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + ownerId
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + durationInSeconds
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + platform.hashCode()
        result = 31 * result + images.hashCode()
        result = 31 * result + localImages.hashCode()
        result = 31 * result + localFile.hashCode()
        result = 31 * result + isProcessing.hashCode()
        result = 31 * result + accessKey.hashCode()
        return result
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    /**
     * Writes the fields in a fixed order that ends with date. readFrom reads them back in exactly
     * this order, so adding or moving a field means changing both methods together.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeString(title)
        s.writeString(description)
        s.writeInt(durationInSeconds)
        s.writeInt(width)
        s.writeInt(height)
        s.writeString(platform)
        s.writeList(images)
        s.writeList(localImages)
        s.writeString(localFile)
        s.writeBoolean(isProcessing)
        s.writeString(accessKey)
        s.writeInt(date)
    }

    /**
     * Reads the fields in serializeTo order. Each !! throws if the serializer yields null for a
     * string or list, instead of leaving a null in a non-null field.
     */
    private fun readFrom(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        ownerId = s.readInt()
        title = s.readString()!!
        description = s.readString()!!
        durationInSeconds = s.readInt()
        width = s.readInt()
        height = s.readInt()
        platform = s.readString()!!
        images = s.readArrayList(Image.CREATOR)!!
        localImages = s.readArrayList(Image.CREATOR)!!
        localFile = s.readString()!!
        isProcessing = s.readBoolean()
        accessKey = s.readString()!!
        date = s.readInt()
    }

    override fun toString(): String {
        return "AttachVideo(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, durationInSeconds=$durationInSeconds, width=$width, height=$height, platform='$platform', localImageList=$localImages, localFile='$localFile', isProcessing=$isProcessing)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachVideo> = object : Serializer.Creator<AttachVideo> {
            override fun createFromSerializer(s: Serializer): AttachVideo {
                return AttachVideo(s)
            }

            override fun newArray(size: Int): Array<AttachVideo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Only CREATOR calls this constructor. It starts from the default values and then readFrom
     * replaces every field.
     */
    private constructor(s: Serializer) {
        readFrom(s)
    }
}
