/*
 * Holds a money transfer attachment as a mutable model with a copy constructor, Serializer and
 * Parcel support, and value equality. writeToParcel and CREATOR both go through the Serializer.
 * The private Serializer constructor reads fields in the same order serializeTo writes them.
 * ownerId takes no part in copying, serialization, equals or hashCode.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer

/**
 * Model, that consist info about money transfer
 */
class AttachMoneyTransfer() : Attach {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    /**
     * Stays 0 in copies and in deserialized instances, because neither the copy constructor nor
     * the Serializer path sets it.
     */
    override var ownerId: Int = 0 // no ownerId

    var id: Int = 0
    var amount: Int = 0
    var currency: Int = 0
    var status: Int = 0
    /**
     * Unlike the Int fields, this is a Long, so it is written as a Long, read with readLong, and
     * hashed through date.hashCode().
     */
    var date: Long = 0
    var title = ""
    var description = ""
    var comment = ""

    constructor(transfer: AttachMoneyTransfer) : this() {
        localId = transfer.localId
        syncState = transfer.syncState
        id = transfer.id
        amount = transfer.amount
        currency = transfer.currency
        status = transfer.status
        date = transfer.date
        title = transfer.title
        description = transfer.description
        comment = transfer.comment
    }

    override val url get() = ""

    /**
     * Reads fields in serializeTo's order: localId and sync state, four ints, the Long date, then
     * three strings. Each string is asserted non-null, so a null in the stream throws.
     */
    private constructor(s: Serializer) : this() {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        id = s.readInt()
        amount = s.readInt()
        currency = s.readInt()
        status = s.readInt()
        date = s.readLong()
        title = s.readString()!!
        description = s.readString()!!
        comment = s.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.toSerializer(parcel))
    }


    override fun serializeTo(s: Serializer) {
        s.write(localId)
        s.write(syncState.value)
        s.write(id)
        s.write(amount)
        s.write(currency)
        s.write(status)
        s.write(date)
        s.write(title)
        s.write(description)
        s.write(comment)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AttachMoneyTransfer

        // Compares every field except ownerId, matching hashCode.
        if (localId != other.localId) return false
        if (syncState != other.syncState) return false
        if (id != other.id) return false
        if (amount != other.amount) return false
        if (currency != other.currency) return false
        if (status != other.status) return false
        if (date != other.date) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (comment != other.comment) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the same fields that equals checks, multiplying by 31 at each step, so equal
        // transfers get equal hashes.
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + id
        result = 31 * result + amount
        result = 31 * result + currency
        result = 31 * result + status
        result = 31 * result + date.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + comment.hashCode()
        return result
    }

    override fun toString(): String {
        // Leaves out amount, currency and the text fields.
        return "AttachMoneyTransfer(localId=$localId, syncState=$syncState, id=$id, status=$status, date=$date)"
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachMoneyTransfer> = object : Serializer.CreatorAdapter<AttachMoneyTransfer>() {
            override fun createFromSerializer(s: Serializer) = AttachMoneyTransfer(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachMoneyTransfer>(size)
        }
    }
}
