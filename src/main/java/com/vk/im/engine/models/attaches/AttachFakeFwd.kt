/*
 * Wraps a list of forwarded messages as an attach, so it can sit alongside real attaches. It
 * round-trips through Serializer: writeToParcel and serializeTo write only the list, and CREATOR
 * rebuilds the object through the private Serializer constructor. Equality and hashing depend on
 * that list alone.
 */
package com.vk.im.engine.models.attaches

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.messages.FwdMsg

/**
 * Fake attach that carries forwarded messages.
 */
class AttachFakeFwd(
    private val fwdMsgs: List<FwdMsg> = emptyList()
) : Attach {

    override val ownerId: Int
        get() = -1

    override val url: String
        get() = ""

    override var localId: Int = -1

    override var syncState: AttachSyncState = AttachSyncState.DONE

    /**
     * Only fwdMsgs is compared, so instances with the same messages but different localId or
     * syncState are equal, which keeps equals consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttachFakeFwd) return false

        if (fwdMsgs != other.fwdMsgs) return false

        return true
    }

    override fun hashCode(): Int {
        return fwdMsgs.hashCode()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    override fun toString(): String {
        return "AttachFakeFwd(fwdMsgs=$fwdMsgs)"
    }

    override fun serializeTo(s: Serializer) {
        s.writeParcelableList(fwdMsgs)
    }

    /**
     * Reads back exactly the single list that serializeTo writes; a null list fails the !! check
     * and throws.
     */
    private constructor(s: Serializer) : this(
        s.readParcelableList<FwdMsg>(FwdMsg::class.java.classLoader)!!
    )

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<AttachFakeFwd> {
            override fun createFromSerializer(s: Serializer) = AttachFakeFwd(s)
            override fun newArray(size: Int) = arrayOfNulls<AttachFakeFwd>(size)
        }
    }
}
