/*
 * Holds the editable state of an existing user message. Forward ids, text and attachments default
 * to values taken from that message, while time must always be given. serializeTo writes the whole
 * source message first and then the common MsgToSend fields. CREATOR reads them in that same order
 * and passes the stored field values explicitly, so restored edits are kept rather than rebuilt
 * from the message.
 */
package com.vk.im.ui.components.msg_send

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachFakeFwd
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.MsgFromUser

data class MsgEdit(private val msg: MsgFromUser,
                   override val fwdLocalIds: List<Int> = msg.forwards.map { it.localId },
                   override val body: CharSequence = msg.text,
                   override val attaches: List<Attach> = buildAttaches(msg),
                   override val time: Long)
    : MsgToSend {

    // Taken from msg at construction and not written separately, because serializing msg already
    // carries them.
    private val fwdMessages: List<FwdMsg> = msg.forwards
    private val localId: Int = msg.localId

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(msg)
        MsgToSend.SerializeHelper.writeFields(this, s)
    }

    override fun writeToParcel(dst: Parcel, flags: Int) {
        MsgToSend.SerializeHelper.writeParcel(this, dst, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        // Message attaches followed by a fake forward attach when the message has forwarded messages
        private fun buildAttaches(msg: MsgFromUser): List<Attach> {
            // For example, one attach and two forwards yield two attachments: the attach, then one
            // AttachFakeFwd holding both forwards.
            val fakeFwd: List<Attach> = if (msg.forwards.isNotEmpty()) listOf(AttachFakeFwd(msg.forwards)) else emptyList()
            return msg.attaches + fakeFwd
        }

        @JvmField val CREATOR = object : Serializer.Creator<MsgEdit> {
            override fun createFromSerializer(s: Serializer): MsgEdit {
                // The cast throws ClassCastException if the stream holds a different type in that
                // position.
                return MsgEdit(
                        msg = s.readStreamParcelable<Serializer.StreamParcelable>(MsgFromUser::class.java.classLoader)!! as MsgFromUser,
                        fwdLocalIds = s.readIntArrayList()!!.toList(),
                        body = s.readString()!!,
                        attaches = s.readArrayList<Attach>(Attach::class.java.classLoader)!!,
                        time = s.readLong()
                )
            }

            override fun newArray(size: Int): Array<MsgEdit?> {
                return arrayOfNulls(size)
            }
        }
    }
}
