/*
 * Pairs an attach with the server id of the message it belongs to, and gives the pair an
 * Attachable id. The id is computed once at construction from the wrapped attach. serializeTo and
 * the Serializer constructor used by CREATOR must both keep the order msgVkId, then attach.
 */
package com.vk.im.engine.models.attaches

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Attachable

/**
 * Обертка для аттача с идентификатором сообщения _msgVkId_, к которому относится аттач.
 */
data class HistoryAttach(
    val msgVkId: Int,
    val attach: Attach
) : Serializer.StreamParcelableAdapter(), Attachable {

    /**
     * Attaches that have their own id reuse it, links use their hashCode, and every other kind
     * gets 0, so all such other attaches share the same id.
     */
    override val id: Int = when (attach) {
        is AttachWithId -> attach.id
        is AttachLink -> attach.hashCode()
        else -> 0
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(msgVkId)
        s.writeParcelable(attach)
    }

    constructor(s: Serializer) : this(
        s.readInt(),
        s.readParcelable<Attach>(Attach::class.java.classLoader)!!
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HistoryAttach

        if (msgVkId != other.msgVkId) return false
        if (attach != other.attach) return false

        return true
    }

    override fun hashCode(): Int {
        var result = msgVkId.hashCode()
        result = 31 * result + attach.hashCode()
        return result
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<HistoryAttach> {
            override fun createFromSerializer(s: Serializer) = HistoryAttach(s)
            override fun newArray(size: Int) = arrayOfNulls<HistoryAttach>(size)
        }
    }
}
