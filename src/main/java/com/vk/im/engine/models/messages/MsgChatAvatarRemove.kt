/*
 * Represents a chat avatar removal as a Msg with no fields beyond the base ones, so its copy,
 * serialization and equality all come from Msg. CREATOR rebuilds it through the private
 * constructor, which reads only the base fields.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer

class MsgChatAvatarRemove : Msg {

    constructor() : super()

    constructor(remove: MsgChatAvatarRemove) : super() {
        super.copyFrom(remove)
    }

    override fun copy(): Msg = MsgChatAvatarRemove(this)

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The type check keeps a removal from equalling another Msg subtype that has identical
        // base fields.
        if (other !is MsgChatAvatarRemove) return false
        if (!super.equals(other)) return false
        return true
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun toString(): String {
        return "MsgChatAvatarRemove() ${super.toString()}"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgChatAvatarRemove> = object : Serializer.Creator<MsgChatAvatarRemove> {
            override fun createFromSerializer(s: Serializer): MsgChatAvatarRemove = MsgChatAvatarRemove(s)
            override fun newArray(size: Int): Array<MsgChatAvatarRemove?> = arrayOfNulls(size)
        }
    }

}
