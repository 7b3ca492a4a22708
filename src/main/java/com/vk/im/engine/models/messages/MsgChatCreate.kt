/*
 * A Msg for chat creation that carries the chat title, written as one extra string after the base
 * fields.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer

class MsgChatCreate : Msg {
    var chatTitle: String = ""

    constructor() : super()

    /**
     * The body runs after chatTitle's initializer, so the title read by readExtra stays in place.
     */
    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(create: MsgChatCreate) : super() {
        super.copyFrom(create)
        chatTitle = create.chatTitle
    }

    override fun copy(): Msg = MsgChatCreate(this)

    override fun writeExtra(s: Serializer) {
        super.writeExtra(s)

        with(s) {
            writeString(chatTitle)
        }
    }

    override fun readExtra(s: Serializer) {
        super.readExtra(s)

        with(s) {
            // Reads the string that writeExtra wrote; !! throws if it is null.
            chatTitle = readString()!!
        }
    }

    /**
     * Equal only to another MsgChatCreate with equal base fields and the same title.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgChatCreate) return false
        if (!super.equals(other)) return false

        if (chatTitle != other.chatTitle) return false

        return true
    }

    /**
     * Extends the base hash with the title. For example, a base hash of 10 and a title hash of 3
     * give 31*10+3 = 313.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + chatTitle.hashCode()
        return result
    }

    override fun toString(): String {
        return "MsgChatCreate(chatTitle='$chatTitle') ${super.toString()}"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgChatCreate> = object : Serializer.Creator<MsgChatCreate> {
            override fun createFromSerializer(s: Serializer): MsgChatCreate = MsgChatCreate(s)
            override fun newArray(size: Int): Array<MsgChatCreate?> = arrayOfNulls(size)
        }
    }

}
