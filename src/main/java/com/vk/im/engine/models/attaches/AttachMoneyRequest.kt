/*
 * Holds a money request attachment as a data class, so equals, hashCode, toString and copy are
 * built from all constructor parameters. Only the Attach properties localId, syncState and ownerId
 * are mutable. Each amount comes as a pair of a Long value and a display text. The private
 * Serializer constructor passes its reads by position, and Kotlin evaluates arguments left to
 * right, so the reads must follow the primary constructor's parameter order, which serializeTo
 * also follows.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.intCollectionOf

data class AttachMoneyRequest(override var localId: Int = 0,
                              override var syncState: AttachSyncState = AttachSyncState.DONE,
                              override var ownerId: Int = 0,
                              val id: Int = 0,
                              val fromId: Int = 0,
                              val toId: Int = 0,
                              val isProcessed: Boolean = false,
                              val initUrl: String = "",
                              val amountDesiredValue: Long = 0,
                              val amountDesiredText: String = "",
                              val amountTransferredValue: Long = 0,
                              val amountTransferredText: String = "",
                              val amountTotalValue: Long = 0,
                              val amountTotalText: String = "",
                              val amountHeldValue: Long = 0,
                              val amountHeldText: String = "",
                              val usersCount: Int = 0,
                              val usersActiveIds: IntCollection = intCollectionOf()
) : Attach {
    /**
     * Returns an empty string for every request.
     */
    override val url get() = ""

    /**
     * Copies each property by name. usersActiveIds is passed by reference, so the copy and the
     * source share one collection object.
     */
    constructor(request: AttachMoneyRequest) : this(
            localId = request.localId,
            syncState = request.syncState,
            ownerId = request.ownerId,
            id = request.id,
            fromId = request.fromId,
            toId = request.toId,
            isProcessed = request.isProcessed,
            initUrl = request.initUrl,
            amountDesiredValue = request.amountDesiredValue,
            amountDesiredText = request.amountDesiredText,
            amountTransferredValue = request.amountTransferredValue,
            amountTransferredText = request.amountTransferredText,
            amountTotalValue = request.amountTotalValue,
            amountTotalText = request.amountTotalText,
            amountHeldValue = request.amountHeldValue,
            amountHeldText = request.amountHeldText,
            usersCount = request.usersCount,
            usersActiveIds = request.usersActiveIds
    )

    /**
     * Each read matches one constructor parameter in this order: localId, sync state, ownerId, id,
     * fromId, toId, the processed flag, initUrl, four value and text pairs, usersCount, and then
     * the user id array. String reads are asserted non-null, so a null in the stream throws. The
     * ids are always rebuilt as an IntArrayList.
     */
    private constructor(s: Serializer) : this(
            s.readInt(),
            AttachSyncState.fromInt(s.readInt()),
            s.readInt(),
            s.readInt(),
            s.readInt(),
            s.readInt(),
            s.readBoolean(),
            s.readString()!!,
            s.readLong(),
            s.readString()!!,
            s.readLong(),
            s.readString()!!,
            s.readLong(),
            s.readString()!!,
            s.readLong(),
            s.readString()!!,
            s.readInt(),
            IntArrayList.from(s.createIntArray()!!)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.toSerializer(parcel))
    }

    override fun serializeTo(s: Serializer) {
        s.write(localId)
        s.write(syncState.value)
        s.write(ownerId)
        s.write(id)
        s.write(fromId)
        s.write(toId)
        s.write(isProcessed)
        s.write(initUrl)
        s.write(amountDesiredValue)
        s.write(amountDesiredText)
        s.write(amountTransferredValue)
        s.write(amountTransferredText)
        s.write(amountTotalValue)
        s.write(amountTotalText)
        s.write(amountHeldValue)
        s.write(amountHeldText)
        s.write(usersCount)
        // Writes the ids as a plain int array. Reading them back rebuilds an IntArrayList, so
        // after a round trip the collection is an IntArrayList, whatever type was written.
        s.write(usersActiveIds.toArray())
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachMoneyRequest> = object : Serializer.CreatorAdapter<AttachMoneyRequest>() {
            override fun createFromSerializer(s: Serializer) = AttachMoneyRequest(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachMoneyRequest>(size)
        }
    }
}
