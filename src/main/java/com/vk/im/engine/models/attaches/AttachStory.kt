/*
 * Models a story attachment as a mutable value: identity fields, upload settings, optional photo
 * or video encoding settings, local and remote preview images, and text and link fields. Three
 * nested StreamParcelable classes carry the upload settings, the video encoding inputs and the
 * photo file. Each writes its own fields in a fixed order that its CREATOR reads back. The
 * device-story constructor marks the attachment UPLOAD_REQUIRED, and LINK_PATTERN parses a story
 * link into owner id, story id and access key.
 */
package com.vk.im.engine.models.attaches

import android.location.Location
import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import java.io.File
import java.util.regex.Pattern

/**
 * Story attachment. A story made on the device carries [uploadParams] and either [photoParams] (a photo story)
 * or [videoParams] (a video story to encode) until the upload gives it an id, owner and access key.
 */
class AttachStory : AttachWithId {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var id: Int = 0
    override var ownerId: Int = 0
    /** Owner the story was shared from (0 if none). */
    var ownerRefId: Int = 0
    var accessKey: String = ""
    var uploadParams: UploadParams = UploadParams()
    var videoParams: VideoParams? = null
    var photoParams: PhotoParams? = null
    var localImages: ImageList = ImageList()
    var remoteImages: ImageList = ImageList()
    var videoUrl: String = ""
    var link: String = ""
    var titleText: String = ""
    var buttonText: String = ""

    /**
     * The link field doubles as url, so a device story has an empty url until link is set.
     */
    override val url: String
        get() = link

    /** The file to upload: the photo of a photo story. */
    val file: File
        get() = photoParams!!.file

    /**
     * The file getter above relies on this being true. With photoParams null, reading file throws
     * NullPointerException from its !! check.
     */
    fun hasPhotoParams(): Boolean = photoParams != null

    constructor()

    constructor(id: Int, localId: Int, syncState: AttachSyncState, ownerRefId: Int, accessKey: String, ownerId: Int,
                uploadParams: UploadParams, videoParams: VideoParams?, photoParams: PhotoParams?,
                localImages: ImageList, remoteImages: ImageList, videoUrl: String, link: String) {
        this.id = id
        this.localId = localId
        this.syncState = syncState
        this.ownerRefId = ownerRefId
        this.accessKey = accessKey
        this.ownerId = ownerId
        this.uploadParams = uploadParams
        this.videoParams = videoParams
        this.photoParams = photoParams
        this.localImages = localImages
        this.remoteImages = remoteImages
        this.videoUrl = videoUrl
        this.link = link
    }

    /** A story made on the device, not uploaded yet; [previewUrl] is its local preview. */
    constructor(uploadParams: UploadParams, videoParams: VideoParams?, photoParams: PhotoParams?,
                previewUrl: String?, id: Int, ownerId: Int) {
        this.uploadParams = uploadParams
        this.videoParams = videoParams
        this.photoParams = photoParams
        this.id = id
        this.ownerId = ownerId
        // syncState is forced to UPLOAD_REQUIRED, while localId, accessKey and remoteImages keep
        // their defaults. A non-null previewUrl becomes the only local image, with width and
        // height given as -1.
        this.syncState = AttachSyncState.UPLOAD_REQUIRED
        if (previewUrl != null) {
            this.localImages = ImageList(Image(-1, -1, previewUrl))
        }
    }

    /**
     * The ImageLists are rebuilt through ImageList's copy constructor, while uploadParams,
     * videoParams and photoParams are shared with the source. The nested params classes expose
     * only val properties.
     */
    constructor(s: AttachStory) {
        localId = s.localId
        syncState = s.syncState
        id = s.id
        ownerId = s.ownerId
        ownerRefId = s.ownerRefId
        accessKey = s.accessKey
        uploadParams = s.uploadParams
        videoParams = s.videoParams
        photoParams = s.photoParams
        localImages = ImageList(s.localImages)
        remoteImages = ImageList(s.remoteImages)
        videoUrl = s.videoUrl
        link = s.link
        titleText = s.titleText
        buttonText = s.buttonText
    }

    fun copy(): AttachStory = AttachStory(this)

    /**
     * Reads in serializeTo's order. videoParams and photoParams are read without !!, so either may
     * come back null. The other stream parcelables and the strings must be present, or the !!
     * throws.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        ownerId = s.readInt()
        ownerRefId = s.readInt()
        accessKey = s.readString()!!
        uploadParams = s.readStreamParcelable(UploadParams.CREATOR)!!
        videoParams = s.readStreamParcelable(VideoParams.CREATOR)
        photoParams = s.readStreamParcelable(PhotoParams.CREATOR)
        localImages = s.readStreamParcelable(ImageList.CREATOR)!!
        remoteImages = s.readStreamParcelable(ImageList.CREATOR)!!
        videoUrl = s.readString()!!
        link = s.readString()!!
        titleText = s.readString()!!
        buttonText = s.readString()!!
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeInt(ownerRefId)
        s.writeString(accessKey)
        s.writeStreamParcelable(uploadParams)
        s.writeStreamParcelable(videoParams)
        s.writeStreamParcelable(photoParams)
        s.writeStreamParcelable(localImages)
        s.writeStreamParcelable(remoteImages)
        s.writeString(videoUrl)
        s.writeString(link)
        s.writeString(titleText)
        s.writeString(buttonText)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun describeContents(): Int = 0

    /**
     * Compares ids, sync state, access key, link and the text fields only. Two stories that differ
     * just in upload params or images are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachStory
        return localId == other.localId && syncState == other.syncState && id == other.id && ownerId == other.ownerId &&
                ownerRefId == other.ownerRefId && accessKey == other.accessKey && link == other.link &&
                videoUrl == other.videoUrl && titleText == other.titleText && buttonText == other.buttonText
    }

    /**
     * Uses a subset of the fields equals compares, so equal stories hash alike.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + ownerId
        result = 31 * result + accessKey.hashCode()
        return result
    }

    override fun toString(): String =
            "AttachStory(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, ownerRefId=$ownerRefId)"

    /** Story settings sent with the upload request. */
    class UploadParams @JvmOverloads constructor(
            val caption: String = "",
            val groupId: Int = 0,
            val location: Location? = null,
            val isPrivate: Boolean = false,
            val storyType: String = "",
            val mentionIds: List<Int> = ArrayList(),
            val maskId: String = "",
            val sectionId: Int = 0,
            val cameraType: String = "",
            val addToNews: Boolean = false
    ) : Serializer.StreamParcelableAdapter() {

        /**
         * This write order is the format. The CREATOR below reads caption, groupId, location,
         * isPrivate, storyType, mentionIds, maskId, sectionId, cameraType and addToNews in exactly
         * this order. mentionIds travel as an int array and come back as a List.
         */
        override fun serializeTo(s: Serializer) {
            s.writeString(caption)
            s.writeInt(groupId)
            s.writeParcelable(location)
            s.writeBoolean(isPrivate)
            s.writeString(storyType)
            s.writeIntArray(mentionIds.toIntArray())
            s.writeString(maskId)
            s.writeInt(sectionId)
            s.writeString(cameraType)
            s.writeBoolean(addToNews)
        }

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<UploadParams> = object : Serializer.Creator<UploadParams> {
                // Arguments are evaluated left to right, so the reads run in the order serializeTo
                // wrote them. location may read back as null, but the strings and the int array
                // may not.
                override fun createFromSerializer(s: Serializer) = UploadParams(s.readString()!!, s.readInt(),
                        s.readParcelable(Location::class.java.classLoader), s.readBoolean(), s.readString()!!,
                        s.readIntArray()!!.toList(), s.readString()!!, s.readInt(), s.readString()!!, s.readBoolean())
                override fun newArray(size: Int) = arrayOfNulls<UploadParams>(size)
            }
        }
    }

    /** How the recorded video of a story is encoded before the upload. */
    class VideoParams(
            val inputVideo: File,
            val outputVideo: File?,
            val audioFile: File?,
            val muted: Boolean,
            val mirrored: Boolean,
            val speed: Float,
            val rotation: Int
    ) : Serializer.StreamParcelableAdapter() {

        /**
         * Files are stored as path strings. A null output video or audio file passes null to
         * writeString, and the CREATOR maps a null string back to a null File.
         */
        override fun serializeTo(s: Serializer) {
            s.writeString(inputVideo.path)
            s.writeString(outputVideo?.path)
            s.writeString(audioFile?.path)
            s.writeBoolean(muted)
            s.writeBoolean(mirrored)
            s.writeFloat(speed)
            s.writeInt(rotation)
        }

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<VideoParams> = object : Serializer.Creator<VideoParams> {
                // inputVideo must have been written non-null, because its read uses !!. The two
                // optional paths turn back into File only when present.
                override fun createFromSerializer(s: Serializer) = VideoParams(File(s.readString()!!),
                        s.readString()?.let { File(it) }, s.readString()?.let { File(it) },
                        s.readBoolean(), s.readBoolean(), s.readFloat(), s.readInt())
                override fun newArray(size: Int) = arrayOfNulls<VideoParams>(size)
            }
        }
    }

    /** The photo of a photo story. */
    class PhotoParams(val file: File) : Serializer.StreamParcelableAdapter() {

        /**
         * Only the path is stored. Restoring gives a File for the same path and does not check
         * that the file still exists.
         */
        override fun serializeTo(s: Serializer) {
            s.writeString(file.path)
        }

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<PhotoParams> = object : Serializer.Creator<PhotoParams> {
                override fun createFromSerializer(s: Serializer) = PhotoParams(File(s.readString()!!))
                override fun newArray(size: Int) = arrayOfNulls<PhotoParams>(size)
            }
        }
    }

    /**
     * For example, "story-12_34?access_key=ab1" matches with groups "-12", "34" and "ab1". The
     * scheme and one host-like segment of word characters and dots are optional. A missing access
     * key leaves group 3 null, and the trailing .* accepts anything after the match.
     */
    companion object {
        /** A story link: group 1 the owner id, group 2 the story id, group 3 the access key. */
        @JvmField
        val LINK_PATTERN: Pattern = Pattern.compile("^(?:https?://)?(?:[\\w.]+/)?story(-?\\d+)_(\\d+)(?:\\?access_key=(\\w+))?.*$")

        @JvmField
        val CREATOR: Serializer.Creator<AttachStory> = object : Serializer.Creator<AttachStory> {
            override fun createFromSerializer(s: Serializer) = AttachStory(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachStory>(size)
        }
    }
}
