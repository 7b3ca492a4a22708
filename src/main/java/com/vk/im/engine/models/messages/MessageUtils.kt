package com.vk.im.engine.models.messages

import com.vk.im.engine.models.HasLocalId
import com.vk.im.engine.models.HasSender
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType

/**
 * Queries shared by stored and forwarded messages.
 */
interface MessageUtils : HasSender, HasLocalId {

    /** Messages are addressed by their local id. */
    val id: Int
        get() = localId

    fun isFrom(member: Member): Boolean = from.hasSameTypeAndId(member)

    /** The id of the sender; its type is from.type. */
    val msgType: Int
        get() = from.id

    /** The sender's id (of a user, a group or an e-mail: from.type). */
    val fromId: Int
        get() = from.id

    fun getSenderId(): Int = from.id

    /** A service message (chat created, member invited ...) rather than one a member wrote. */
    fun isAction(): Boolean = this is Msg && this !is MsgFromUser

    companion object {
        @JvmStatic
        fun isFrom(msg: HasSender, type: MemberType, id: Int): Boolean = msg.from.hasSameTypeAndId(type, id)

        @JvmStatic
        fun isFromTypeAndId(msg: HasSender, type: MemberType, id: Int): Boolean = isFrom(msg, type, id)
    }
}
