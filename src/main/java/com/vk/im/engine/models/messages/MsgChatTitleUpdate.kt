/*
 * Defines the service message that carries a chat's new title, as one String added to the base Msg
 * fields. writeExtra writes the title after the base fields, and readExtra restores it in the same
 * order when CREATOR rebuilds a message from a Serializer. equals, hashCode and toString include
 * the title alongside the base message.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer

/** Service message: the chat got a new title. */
class MsgChatTitleUpdate : Msg {
    var chatTitle: String = ""

    constructor() : super()

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(msg: MsgChatTitleUpdate) : super() {
        super.copyFrom(msg)
        chatTitle = msg.chatTitle
    }

    override fun copy(): Msg = MsgChatTitleUpdate(this)

    override fun writeExtra(s: Serializer) {
        super.writeExtra(s)
        s.writeString(chatTitle)
    }

    override fun readExtra(s: Serializer) {
        super.readExtra(s)
        with(s) {
            // Throws at !! if the stream gives null. The title defaults to the empty string only
            // for messages built by the no-argument constructor.
            chatTitle = readString()!!
        }
    }

    /**
     * Two title updates are equal only if Msg.equals holds and the titles match exactly, with case
     * counting.
     */
    override fun equals(other: Any?): Boolean = other is MsgChatTitleUpdate && super.equals(other) && chatTitle == other.chatTitle

    override fun hashCode(): Int = 31 * super.hashCode() + chatTitle.hashCode()

    override fun toString(): String = "MsgChatTitleUpdate(chatTitle=$chatTitle) ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgChatTitleUpdate> = object : Serializer.Creator<MsgChatTitleUpdate> {
            override fun createFromSerializer(s: Serializer): MsgChatTitleUpdate = MsgChatTitleUpdate(s)
            override fun newArray(size: Int): Array<MsgChatTitleUpdate?> = arrayOfNulls(size)
        }
    }
}
