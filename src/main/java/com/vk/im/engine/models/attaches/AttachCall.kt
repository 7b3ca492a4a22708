/*
 * Describes a call record attachment whose owner is derived from the initiator member rather than
 * stored, and whose url is always empty. Copies take copy() of both members. The Serializer form
 * stores the two members as stream parcelables and the call state as its enum ordinal.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.CallState
import com.vk.im.engine.models.Member

/**
 * Call record in a message: who started the call, who received it, how it ended and how long it lasted.
 */
class AttachCall : Attach {

    override var localId: Int = 0
    override var syncState: AttachSyncState = AttachSyncState.DONE
    /**
     * Not stored or serialized. It follows initiator, so replacing initiator changes ownerId too.
     */
    override val ownerId: Int
        get() = initiator.id
    var initiator: Member = Member()
    var receiver: Member = Member()
    var state: CallState = CallState.DONE
    /** Duration in seconds. */
    var duration: Int = 0

    override val url: String
        get() = ""

    constructor()

    /**
     * Uses copy() of each member, so the new call holds its own Member instances.
     */
    constructor(call: AttachCall) {
        localId = call.localId
        syncState = call.syncState
        initiator = call.initiator.copy()
        receiver = call.receiver.copy()
        state = call.state
        duration = call.duration
    }

    /**
     * Reads in the same order serializeTo writes. The state is looked up by ordinal in
     * CallState.values(), so reordering or removing CallState constants changes the meaning of
     * stored records. An ordinal beyond the array throws ArrayIndexOutOfBoundsException.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        syncState = AttachSyncState.fromInt(s.readInt())
        initiator = s.readStreamParcelable(Member.CREATOR)!!
        receiver = s.readStreamParcelable(Member.CREATOR)!!
        state = CallState.values()[s.readInt()]
        duration = s.readInt()
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(syncState.toInt())
        s.writeStreamParcelable(initiator)
        s.writeStreamParcelable(receiver)
        s.writeInt(state.ordinal)
        s.writeInt(duration)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachCall
        return localId == other.localId && syncState == other.syncState && initiator == other.initiator &&
                receiver == other.receiver && state == other.state && duration == other.duration
    }

    /**
     * Combines every field that equals compares in a chain with multiplier 31, so equal calls hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = localId
        result = 31 * result + syncState.hashCode()
        result = 31 * result + initiator.hashCode()
        result = 31 * result + receiver.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + duration
        return result
    }

    override fun toString(): String =
            "AttachCall(localId=$localId, syncState=$syncState, initiator=$initiator, receiver=$receiver, state=$state, duration=$duration)"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AttachCall> = object : Serializer.Creator<AttachCall> {
            override fun createFromSerializer(s: Serializer) = AttachCall(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachCall>(size)
        }
    }
}
