/*
 * Models an attached music track as a mutable object that can be copied, written to a Serializer
 * stream, restored from one, and compared by value. CREATOR hands a stream written by serializeTo
 * to the private Serializer constructor, so those two must list fields in the same order.
 * writeToParcel sends Android parcels down the same path. equals and hashCode use the same ten
 * fields, so equal objects hash alike.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.music.ContentRestrictions

/**
 * Прикрепленное музыкальное аудио
 */
class AttachAudio : Attach {

    override var localId: Int = 0
    /**
     * A new track starts as DONE; the state goes into the stream as the int from toInt and comes
     * back through fromInt.
     */
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var ownerId: Int = 0
    var accessKey: String = ""
    var id: Int = 0
    var artist: String = ""
    var title: String = ""
    var fileUrl: String = ""
    var localFile: String = ""
    /**
     * Длительность в секундах
     */
    var durationInSeconds: Int = 0
    /**
     * Ограничения на проигрывание, значения [ContentRestrictions]
     */
    var contentRestriction: Int = 0

    /**
     * The Attach url is the remote fileUrl, not the localFile path.
     */
    override val url: String
        get() = fileUrl

    constructor() {
    }

    /**
     * Copies field by field; every field is an Int, a String or the sync state, so the copy holds
     * no array or list shared with the source.
     */
    constructor(audio: AttachAudio) {
        localId = audio.localId
        syncState = audio.syncState
        id = audio.id
        ownerId = audio.ownerId
        accessKey = audio.accessKey
        artist = audio.artist
        title = audio.title
        durationInSeconds = audio.durationInSeconds
        fileUrl = audio.fileUrl
        localFile = audio.localFile
        contentRestriction = audio.contentRestriction
    }

    /**
     * Order: localId, syncState, id, ownerId, artist, title, duration, fileUrl, localFile,
     * contentRestriction. Moving one read here without the matching write in serializeTo misaligns
     * every later value, and a null string makes !! throw.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        ownerId = s.readInt()
        artist = s.readString()!!
        title = s.readString()!!
        durationInSeconds = s.readInt()
        fileUrl = s.readString()!!
        localFile = s.readString()!!
        contentRestriction = s.readInt()
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeString(artist)
        s.writeString(title)
        s.writeInt(durationInSeconds)
        s.writeString(fileUrl)
        s.writeString(localFile)
        s.writeInt(contentRestriction)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * flags is ignored; wrapping the parcel in a Serializer makes parcels and streams share one
     * layout.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(parcel))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as AttachAudio

        if (localId != other.localId) return false

        if (syncState != other.syncState) return false

        if (id != other.id) return false

        if (ownerId != other.ownerId) return false

        if (artist != other.artist) return false

        if (title != other.title) return false

        if (durationInSeconds != other.durationInSeconds) return false

        if (fileUrl != other.fileUrl) return false

        if (localFile != other.localFile) return false

        if (contentRestriction != other.contentRestriction) return false

        return true
    }

    /**
     * Folds the fields that equals compares, each step as 31 times the running value plus the next
     * hash; Int overflow wraps silently.
     */
    override fun hashCode(): Int {
        var result = localId

        result = 31 * result + syncState.hashCode()
        result = 31 * result + id

        result = 31 * result + ownerId

        result = 31 * result + artist.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + durationInSeconds

        result = 31 * result + fileUrl.hashCode()
        result = 31 * result + localFile.hashCode()
        result = 31 * result + contentRestriction

        return result
    }

    /**
     * Leaves out artist, title and both file paths; contentRestriction is printed through
     * ContentRestrictions.describe rather than as a raw number.
     */
    override fun toString(): String {
        return "AttachAudio(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, durationInSeconds=$durationInSeconds, contentRestriction=${ContentRestrictions.describe(contentRestriction)})"
    }

    companion object {

        /**
         * Rebuilds instances through the private stream constructor, so serialized data never goes
         * through the public constructors.
         */
        @JvmField val CREATOR: Serializer.CreatorAdapter<AttachAudio> = object : Serializer.CreatorAdapter<AttachAudio>() {
            override fun createFromSerializer(s: Serializer): AttachAudio {
                return AttachAudio(s)
            }

            override fun newArray(size: Int): Array<AttachAudio?> {
                return arrayOfNulls(size)
            }
        }
    }
}
