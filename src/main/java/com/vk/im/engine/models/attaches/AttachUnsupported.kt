/*
 * Holds only the local id, sync state and owner of an attachment that carries no content. It
 * writes these through Serializer both for storage and for Android parcels. CREATOR rebuilds it by
 * reading the same three values back in the same order.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer

/**
 * An attachment of a kind this app cannot show (the message list shows a placeholder for it).
 */
class AttachUnsupported : Attach {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    override var ownerId: Int = 0
    override val url: String
        get() = ""

    constructor()

    /**
     * Reads in the order serializeTo writes; reordering either side garbles the fields, and an
     * unknown state code throws from fromInt.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        ownerId = s.readInt()
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeInt(ownerId)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A parcel gets the same layout as storage.
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean =
            other is AttachUnsupported && localId == other.localId && syncState == other.syncState && ownerId == other.ownerId

    override fun hashCode(): Int = (localId * 31 + syncState.hashCode()) * 31 + ownerId

    override fun toString(): String = "AttachUnsupported(localId=$localId)"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachUnsupported> = object : Serializer.CreatorAdapter<AttachUnsupported>() {
            override fun createFromSerializer(s: Serializer): AttachUnsupported = AttachUnsupported(s)
            override fun newArray(size: Int): Array<AttachUnsupported?> = arrayOfNulls(size)
        }
    }
}
