/*
 * Wraps a Poll as an attachment. As a data class, its equals, hashCode, toString and copy come
 * from the four constructor fields. It is written and rebuilt by the Serializer in the order
 * localId, sync state, ownerId, poll.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.polls.Poll

data class AttachPoll(
    override var localId: Int = 0,
    override var syncState: AttachSyncState = AttachSyncState.UPLOAD_REQUIRED,
    override val ownerId: Int = 0,
    val poll: Poll = Poll()
) : Attach {

    /**
     * No address is built for polls.
     */
    override val url: String
        get() = ""

    constructor(other: AttachPoll) : this(other.localId, other.syncState, other.ownerId, other.poll)

    /**
     * Reads back in the order serializeTo writes. A null poll throws through !!.
     */
    private constructor(serializer: Serializer) : this(
            localId = serializer.readInt(),
            syncState = AttachSyncState.fromInt(serializer.readInt()),
            ownerId = serializer.readInt(),
            poll = serializer.readStreamParcelable<Poll>(Poll::class.java.classLoader)!!
    )

    override fun describeContents(): Int =
            0

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(localId)
        serializer.writeInt(syncState.toInt())
        serializer.writeInt(ownerId)
        serializer.writeStreamParcelable(poll)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) =
            serializeTo(Serializer.fromParcel(parcel))

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<AttachPoll> {
            override fun createFromSerializer(serializer: Serializer): AttachPoll =
                    AttachPoll(serializer)

            override fun newArray(size: Int): Array<AttachPoll?> =
                    arrayOfNulls(size)
        }
    }
}
