/*
 * Models a shared message to send: the four common MsgToSend fields plus a local id and an instant
 * flag. serializeTo writes the common fields through MsgToSend.SerializeHelper and then its own
 * two. CREATOR rebuilds an instance by reading the same six values in the same order. Parcel
 * writing goes through the same helper. equals and hashCode compare all six properties, so two
 * shares with the same content are treated as equal.
 */
package com.vk.im.ui.components.msg_send

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.Attach

class MsgShare(
        override var fwdLocalIds: List<Int> = emptyList(),
        override var body: CharSequence = "",
        override var attaches: List<Attach> = emptyList(),
        override var time: Long = 0,

        val localId: Int = 0,

        val instant: Boolean = false

) : MsgToSend {

    /**
     * Delegates to the shared helper, which ignores flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        MsgToSend.SerializeHelper.writeParcel(this, dest, flags)
    }

    override fun serializeTo(s: Serializer) {
        MsgToSend.SerializeHelper.writeFields(this, s)
        // localId and instant are written after the shared MsgToSend fields from writeFields.
        s.writeInt(localId)
        s.writeBoolean(instant)
    }

    /**
     * Returns 0 because no special parcel contents such as file descriptors are declared.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "MsgShare(fwdLocalIds=$fwdLocalIds, body=$body, attaches=$attaches, time=$time, localId=$localId, instant=$instant)"
    }

    /**
     * Combines fields with the usual 31 multiplier in the same order that equals compares them, so
     * equal objects hash equally.
     */
    override fun hashCode(): Int {
        var result = fwdLocalIds.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + attaches.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + localId
        // The boolean adds 1 when true and 0 when false.
        result = 31 * result + if (instant) 1 else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgShare) return false

        if (fwdLocalIds != other.fwdLocalIds) return false
        if (body != other.body) return false
        if (attaches != other.attaches) return false
        if (time != other.time) return false
        if (localId != other.localId) return false
        if (instant != other.instant) return false

        return true
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgShare> = object : Serializer.CreatorAdapter<MsgShare>() {
            override fun createFromSerializer(s: Serializer): MsgShare {
                // Reads must follow the write order exactly: ids, body, attaches, time, localId,
                // instant. Reordering either side shifts every later value. Each !! throws if the
                // stream yields null.
                return MsgShare(
                        fwdLocalIds = s.readList()!!.toList(),
                        body = s.readString()!!,
                        attaches = s.readList(Attach::class.java.classLoader)!!,
                        time = s.readLong(),
                        localId = s.readInt(),
                        instant = s.readBoolean()
                )
            }

            // Returns a null-filled array of the requested size for the caller to fill.
            override fun newArray(size: Int): Array<MsgShare?> {
                return arrayOfNulls(size)
            }
        }
    }
}
