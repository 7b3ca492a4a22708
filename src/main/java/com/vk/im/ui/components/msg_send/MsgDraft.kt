/*
 * Holds an unsent draft: forwarded local ids, text, attachments, time and its own local id. It is
 * written through the shared MsgToSend helper followed by localId. CREATOR reads the fields back
 * in that same order, so the writer and reader must change together.
 */
package com.vk.im.ui.components.msg_send

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.DraftMsg

data class MsgDraft(override val fwdLocalIds: List<Int> = emptyList(),
                    override val body: CharSequence = "",
                    override val attaches: List<Attach> = emptyList(),
                    override val time: Long = 0,
                    val localId: Int = 0)
    : MsgToSend {

    /**
     * Copies the engine draft's forwards, body, attachments and time; localId keeps its default 0.
     */
    constructor(msg: DraftMsg): this(msg.fwdList, msg.body, msg.attachList, msg.time)

    override fun serializeTo(s: Serializer) {
        MsgToSend.SerializeHelper.writeFields(this, s)
        s.writeInt(localId)
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<MsgDraft> = object : Serializer.Creator<MsgDraft> {
            override fun createFromSerializer(s: Serializer): MsgDraft {
                // Reads ids, body, attaches, time, then localId; each !! throws
                // NullPointerException if the stream holds null where a list or string is
                // expected.
                return MsgDraft(
                        fwdLocalIds = s.readIntArrayList()!!.toList(),
                        body = s.readString()!!,
                        attaches = s.readArrayList<Attach>(Attach::class.java.classLoader)!!,
                        time = s.readLong(),
                        localId = s.readInt()
                )
            }

            override fun newArray(size: Int): Array<MsgDraft?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dst: Parcel, flags: Int) {
        MsgToSend.SerializeHelper.writeParcel(this, dst, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
