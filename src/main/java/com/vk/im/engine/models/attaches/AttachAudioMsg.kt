/*
 * Models a voice message attachment with duration, waveform bytes, source and preview URLs, a
 * local file path and extra info. The copy constructor and copy() both go through copyFrom, which
 * clones the waveform array so that a copy never shares it with its source. The private stream
 * constructor goes through readFields, which mirrors serializeTo field by field. equals and
 * hashCode treat the waveform by content through Arrays, because ByteArray equality compares
 * references.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import java.util.Arrays

/**
 * Аудиосообщение
 */
class AttachAudioMsg : AttachWithId {

    override var localId: Int = 0
    override var ownerId: Int = 0
    override var id: Int = 0
    var duration: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    /**
     * Starts as an empty array rather than null, since copyFrom, equals, hashCode and toString all
     * dereference it directly.
     */
    var waveForm: ByteArray = ByteArray(0)

    var sourceUrl: String = ""
    var previewUrl: String = ""
    var localFile: String = ""
    var extraInfo: String = ""

    /**
     * The Attach url maps to sourceUrl; previewUrl and localFile are kept apart from it.
     */
    override val url: String
        get() = sourceUrl

    constructor() {
    }

    constructor(msg: AttachAudioMsg) {
        copyFrom(msg)
    }

    private constructor(s: Serializer) {
        readFields(s)
    }

    /**
     * Order: localId, syncState, id, ownerId, duration, waveForm, then sourceUrl, previewUrl,
     * localFile and extraInfo; readFields must read in exactly this order.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeInt(duration)
        s.writeByteArray(waveForm)
        s.writeString(sourceUrl)
        s.writeString(previewUrl)
        s.writeString(localFile)
        s.writeString(extraInfo)
    }

    /**
     * A null array or string in the stream makes !! throw NullPointerException part-way, after the
     * earlier fields have already been set.
     */
    private fun readFields(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        ownerId = s.readInt()
        duration = s.readInt()
        waveForm = s.readByteArray()!!
        sourceUrl = s.readString()!!
        previewUrl = s.readString()!!
        localFile = s.readString()!!
        extraInfo = s.readString()!!
    }

    fun copy(): AttachAudioMsg {
        return AttachAudioMsg(this)
    }

    /**
     * Overwrites every field of this object, so it can also reset an existing instance to match
     * msg.
     */
    fun copyFrom(msg: AttachAudioMsg) {
        localId = msg.localId
        syncState = msg.syncState
        id = msg.id
        ownerId = msg.ownerId
        duration = msg.duration
        // Copying with the full length gives an independent array; an empty source gives a new
        // empty array.
        waveForm = Arrays.copyOf(msg.waveForm, msg.waveForm.size)
        sourceUrl = msg.sourceUrl
        previewUrl = msg.previewUrl
        localFile = msg.localFile
        extraInfo = msg.extraInfo
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * flags is ignored; wrapping the parcel in a Serializer makes parcels share the stream layout.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(parcel))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as AttachAudioMsg

        if (localId != other.localId) return false

        if (syncState != other.syncState) return false

        if (id != other.id) return false

        if (ownerId != other.ownerId) return false

        if (duration != other.duration) return false

        // Compares byte by byte, so two separate arrays holding 1, 2, 3 count as equal.
        if (!Arrays.equals(waveForm, other.waveForm)) return false

        if (sourceUrl != other.sourceUrl) return false

        if (previewUrl != other.previewUrl) return false

        if (localFile != other.localFile) return false

        if (extraInfo != other.extraInfo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = localId

        result = 31 * result + syncState.hashCode()
        result = 31 * result + id

        result = 31 * result + ownerId
        result = 31 * result + duration
        // Arrays.hashCode matches the Arrays.equals check in equals, so equal waveforms hash the
        // same.
        result = 31 * result + Arrays.hashCode(waveForm)

        result = 31 * result + sourceUrl.hashCode()
        result = 31 * result + previewUrl.hashCode()
        result = 31 * result + localFile.hashCode()
        result = 31 * result + extraInfo.hashCode()

        return result
    }

    /**
     * Prints the whole waveform, so bytes 1, 2, 3 appear as [1, 2, 3]; sourceUrl, previewUrl and
     * extraInfo are left out.
     */
    override fun toString(): String {
        return "AttachAudioMsg(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, duration=$duration, waveForm=${Arrays.toString(waveForm)}, localFile='$localFile')"
    }

    companion object {

        @JvmField val CREATOR: Serializer.CreatorAdapter<AttachAudioMsg> = object : Serializer.CreatorAdapter<AttachAudioMsg>() {
            override fun createFromSerializer(s: Serializer): AttachAudioMsg {
                return AttachAudioMsg(s)
            }

            override fun newArray(size: Int): Array<AttachAudioMsg?> {
                return arrayOfNulls(size)
            }
        }
    }
}
