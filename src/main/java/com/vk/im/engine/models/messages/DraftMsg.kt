/*
 * Holds a saved draft of a dialog message: its save time, text, attachments and forwarded message
 * ids, and carries it through Serializer streams and Android Parcels. The secondary constructor
 * builds a draft from a ComposedMsg, taking the time from ServerTimeDiff.getLocalTime and keeping
 * only each forwarded message's msgId. serializeTo writes the four fields in a fixed order, and
 * the private Serializer constructor, reached through CREATOR's createFromSerializer, reads them
 * back in that order.
 */
package com.vk.im.engine.models.messages

import android.os.Parcel
import com.vk.core.network.ServerTimeDiff
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.Attach

/**
 * Черновик сообщения в диалоге.
 */
class DraftMsg constructor(
        /**
         * Дата, когда этот черновик был сохранен
         */
        val time: Long = 0,
        /**
         * Текстовая часть сообщения
         */
        val body: String = "",

        /**
         * Список аттачей
         */
        val attachList: List<Attach> = emptyList(),

        /**
         * Список идентификаторов пересланных сообщений
         */
        val fwdList: List<Int> = emptyList()
) : Serializer.StreamParcelable {

    /**
     * @param msg сообщение, из которого создается черновик
     */
    constructor(msg: ComposedMsg) : this(ServerTimeDiff.getLocalTime(),
            msg.body,
            msg.attachList,
            msg.fwdList.map { it.msgId })

    /**
     * Reads long, string, list and int list in exactly the order serializeTo writes them, so
     * changing one side without the other breaks reading. A null string or list from the stream
     * throws NullPointerException at the !! calls.
     */
    private constructor(in1: Serializer) : this(in1.readLong(),
            in1.readString()!!,
            in1.readList(Attach::class.java.classLoader)!!,
            in1.readIntArrayList()!!.toList())

    override fun serializeTo(s: Serializer) {
        s.writeLong(time)
        s.writeString(body)
        s.writeList(attachList)
        s.writeIntList(fwdList)
    }

    override fun writeToParcel(parcel: Parcel, i: Int) = Serializer.StreamParcelable.DefaultImpl.writeToParcel(this, parcel)

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DraftMsg) return false

        // The time takes part in equality, so saving the same content again at a later time gives
        // an unequal draft.
        if (time != other.time) return false
        if (body != other.body) return false
        if (attachList != other.attachList) return false
        if (fwdList != other.fwdList) return false

        return true
    }

    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + attachList.hashCode()
        result = 31 * result + fwdList.hashCode()
        return result
    }

    override fun toString(): String {
        return "DraftMsg(time=$time, body='$body', attachList=$attachList, fwdList=$fwdList)"
    }

    companion object {
        private val EMPTY = DraftMsg()

        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<DraftMsg>() {
            override fun createFromSerializer(s: Serializer) = DraftMsg(s)
            override fun newArray(size: Int): Array<DraftMsg?> = arrayOfNulls(size)
        }
    }
}
