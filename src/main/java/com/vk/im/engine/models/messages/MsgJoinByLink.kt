/*
 * Defines the service message for a member who joined through an invite link. It adds no fields,
 * so serialization, copying, equals and hashCode are those of the base Msg. The type itself marks
 * the event.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer

/** Service message: the sender joined the chat by an invite link. */
class MsgJoinByLink : Msg {
    constructor() : super()

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(msg: MsgJoinByLink) : super() {
        super.copyFrom(msg)
    }

    override fun copy(): Msg = MsgJoinByLink(this)

    /**
     * The is-check keeps a join message from equalling a plain Msg or any other subclass that has
     * the same base fields.
     */
    override fun equals(other: Any?): Boolean = other is MsgJoinByLink && super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    override fun toString(): String = "MsgJoinByLink() ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgJoinByLink> = object : Serializer.Creator<MsgJoinByLink> {
            override fun createFromSerializer(s: Serializer): MsgJoinByLink = MsgJoinByLink(s)
            override fun newArray(size: Int): Array<MsgJoinByLink?> = arrayOfNulls(size)
        }
    }
}
