/*
 * Holds a location attachment: coordinates plus title, description and address texts, with owner
 * fixed at 0 and an empty url. Instances are copied field by field through the copy constructor.
 * They are written by serializeTo and read back by the private Serializer constructor in the same
 * order. writeToParcel reuses serializeTo, and CREATOR calls the reading constructor.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer

class AttachMap : Attach {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    /**
     * Fixed at 0 and outside serialization, copying and equality.
     */
    override val ownerId: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var title: String = ""
    var description: String = ""
    var address: String = ""

    override val url: String
        get() = ""


    constructor()

    constructor(map: AttachMap) {
        localId = map.localId
        syncState = map.syncState
        latitude = map.latitude
        longitude = map.longitude
        title = map.title
        description = map.description
        address = map.address
    }

    /**
     * Seven values: two ints, two doubles and three strings. The reading constructor must consume
     * them in this order and with these widths.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(localId)
        serializer.writeInt(syncState.toInt())
        serializer.writeDouble(latitude)
        serializer.writeDouble(longitude)
        serializer.writeString(title)
        serializer.writeString(description)
        serializer.writeString(address)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        Serializer.of(dest).let(::serializeTo)
    }

    override fun describeContents(): Int = 0

    /**
     * Reads the stream inline without a separate deserialize step; a null string in the stream
     * fails with a NullPointerException at the !!.
     */
    private constructor(serializer: Serializer) {
        localId = serializer.readInt()
        syncState = AttachSyncState.fromInt(serializer.readInt())
        latitude = serializer.readDouble()
        longitude = serializer.readDouble()
        title = serializer.readString()!!
        description = serializer.readString()!!
        address = serializer.readString()!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachMap
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (address != other.address) return false
        return true
    }

    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + address.hashCode()
        return result
    }

    override fun toString(): String = "AttachMap(localId=$localId, syncState=$syncState)"


    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable machinery
         * looks for it.
         */
        @JvmField
        val CREATOR: Serializer.Creator<AttachMap> = object : Serializer.Creator<AttachMap> {
            override fun createFromSerializer(serializer: Serializer) = AttachMap(serializer)
            override fun newArray(size: Int) = arrayOfNulls<AttachMap>(size)
        }
    }
}
