/*
 * Models a sticker attachment holding the sticker id, product id, the Sticker itself and a
 * referrer, along with local id and sync state. serializeTo and the private serializer constructor
 * share one field order. CREATOR uses that constructor to rebuild instances from a Parcel written
 * by writeToParcel. ownerId and url are fixed and are left out of serialization, equality and
 * hashing.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.util.EmptyStrings
import com.vk.im.engine.models.Sticker

class AttachSticker(
    var id: Int = 0,
    var productId: Int = 0,
    var sticker: Sticker = Sticker(),
    var referrer: String = EmptyStrings.empty()
) : Attach {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    /**
     * Always 0 here. It is not serialized, so it needs no slot in the stream.
     */
    override val ownerId: Int = 0

    override val url: String
        get() = ""

    /**
     * Unlike the other fields, sticker goes through copy(), so the new attach holds the Sticker
     * returned by that call rather than the original reference.
     */
    constructor(other: AttachSticker) : this() {
        localId = other.localId
        syncState = other.syncState
        id = other.id
        productId = other.productId
        sticker = other.sticker.copy()
        referrer = other.referrer
    }

    /**
     * The field order must match serializeTo exactly. A null sticker or referrer read throws
     * through !!.
     */
    private constructor(serializer: Serializer) : this() {
        localId = serializer.readInt()
        syncState = AttachSyncState.fromInt(serializer.readInt())
        id = serializer.readInt()
        productId = serializer.readInt()
        sticker = serializer.readStreamParcelable<Sticker>(Sticker::class.java.classLoader)!!
        referrer = serializer.readString()!!
    }

    override fun describeContents(): Int =
            0

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(localId)
        serializer.writeInt(syncState.toInt())
        serializer.writeInt(id)
        serializer.writeInt(productId)
        serializer.writeStreamParcelable(sticker)
        serializer.writeString(referrer)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) =
            serializeTo(Serializer.fromParcel(parcel))

    /**
     * Compares the six mutable fields. ownerId and url are constant, so they are skipped.
     */
    override fun equals(other: Any?): Boolean =
            when {
                this === other               -> true
                other !is AttachSticker      -> false
                localId != other.localId     -> false
                syncState != other.syncState -> false
                id != other.id               -> false
                productId != other.productId -> false
                sticker != other.sticker     -> false
                referrer != other.referrer   -> false
                else                         -> true
            }

    /**
     * Mixes the same six fields with 31 as the multiplier, so objects that are equal under equals
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + productId
        result = 31 * result + sticker.hashCode()
        result = 31 * result + referrer.hashCode()
        return result
    }

    override fun toString(): String =
            "AttachSticker(localId=$localId, syncState=$syncState, id=$id, productId=$productId, sticker=$sticker, referrer='$referrer')"

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<AttachSticker> {
            override fun createFromSerializer(serializer: Serializer): AttachSticker =
                    AttachSticker(serializer)

            override fun newArray(size: Int): Array<AttachSticker?> =
                    arrayOfNulls(size)
        }
    }
}
