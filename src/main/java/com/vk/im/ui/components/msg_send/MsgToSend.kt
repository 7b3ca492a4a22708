/*
 * Describes the common shape of an outgoing message: forwarded local ids, text body, attachments
 * and a time. SerializeHelper writes these four fields in a fixed order. Implementations append
 * their own fields after them and read them all back in the same sequence.
 */
package com.vk.im.ui.components.msg_send

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.Attach

/**
 * описание сообщения, которое будет отправлено
 */
interface MsgToSend : Serializer.StreamParcelable {

    val fwdLocalIds: List<Int>

    val body: CharSequence

    val attaches: List<Attach>

    val time: Long

    object SerializeHelper {

        /**
         * Fixed order: integer id list, body string, attach list, time. Readers depend on it.
         */
        fun writeFields(m: MsgToSend, s: Serializer) {
            s.writeIntegerList(m.fwdLocalIds)
            // The CharSequence is flattened to a String, so any span styling is not written.
            s.writeString(m.body.toString())
            s.writeList(m.attaches)
            s.writeLong(m.time)
        }

        fun writeParcel(m: MsgToSend, dst: Parcel, flags: Int) {
            Serializer.StreamParcelable.Impl.writeToParcel(m, dst)
        }
    }
}
