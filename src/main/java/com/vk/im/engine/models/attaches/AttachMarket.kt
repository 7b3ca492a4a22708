/*
 * Holds a market item attached to a message as a mutable model that can be copied, written to a
 * Serializer or Parcel, and read back. Both write paths go through serializeTo. The private
 * Serializer constructor must read fields in exactly the order serializeTo writes them, so a new
 * field has to go in the same position in both. Equality and hashing cover every field except
 * accessKey.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Image

/**
 * Model, that consist info about market
 */
class AttachMarket() : Attach {

    override var localId = 0
    var id = 0
    override var ownerId = 0
    /**
     * This key is serialized and copied but left out of equals and hashCode, so two items that
     * differ only by this key compare equal.
     */
    var accessKey: String = ""

    override var syncState = AttachSyncState.DONE

    var title = ""
    var description = ""
    var priceText = ""
    var images: List<Image> = arrayListOf()
    var note = ""

    /**
     * Copies each field. Images go into a new ArrayList, so editing the copy's list leaves the
     * source's list alone, but both lists share the same Image objects.
     */
    constructor(market: AttachMarket) : this() {
        localId = market.localId
        syncState = market.syncState
        id = market.id
        title = market.title
        description = market.description
        ownerId = market.ownerId
        accessKey = market.accessKey
        priceText = market.priceText
        images = ArrayList(market.images)
        note = market.note
    }

    /**
     * Joins ownerId and id with an underscore after the product prefix; for example, ownerId -5
     * and id 12 end the URL with product-5_12.
     */
    override val url get() = "https://vk.com/market?w=product$ownerId" + "_$id"

    fun hasImages() = !images.isEmpty()

    /////////////////////////////////////////////////////////////
    ///////////////////////// Parcelable ///////////////////////
    ///////////////////////////////////////////////////////////

    private constructor(s: Serializer) : this() {
        // Reads fields in serializeTo's order. Each string and the image list are asserted
        // non-null, so a null in the stream throws NullPointerException.
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        title = s.readString()!!
        description = s.readString()!!
        ownerId = s.readInt()
        accessKey = s.readString()!!
        priceText = s.readString()!!
        images = s.readArrayList(Image.CREATOR)!!
        note = s.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Wraps the Parcel in a Serializer so parcel output and serializer output share one
        // format.
        serializeTo(Serializer.toSerializer(parcel))
    }

    override fun serializeTo(s: Serializer) {
        s.write(localId)
        s.write(syncState.value)
        s.write(id)
        s.write(title)
        s.write(description)
        s.write(ownerId)
        s.write(accessKey)
        s.write(priceText)
        s.write(images)
        s.write(note)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AttachMarket

        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (id != other.id) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (ownerId != other.ownerId) return false
        if (priceText != other.priceText) return false
        if (images != other.images) return false
        if (note != other.note) return false

        return true
    }

    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + ownerId
        result = 31 * result + priceText.hashCode()
        result = 31 * result + images.hashCode()
        result = 31 * result + note.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints only the identifiers, sync state and price, leaving out title, description,
        // images and note.
        return "AttachMarket(localId=$localId, syncState=$syncState, id=$id, ownerId=$ownerId, priceText='$priceText')"
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachMarket> = object : Serializer.CreatorAdapter<AttachMarket>() {
            override fun createFromSerializer(s: Serializer) = AttachMarket(s)
            override fun newArray(size: Int): Array<AttachMarket?> = arrayOfNulls(size)
        }
    }
}
