/*
 * Defines the service message for pinning, with no fields of its own. CREATOR and the private
 * Serializer constructor rebuild it through readFromSerializer with only the base Msg data.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer

/** Service message: a message was pinned in the chat. */
class MsgPin : Msg {
    constructor() : super()

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(msg: MsgPin) : super() {
        super.copyFrom(msg)
    }

    override fun copy(): Msg = MsgPin(this)

    /**
     * Equal only to another MsgPin whose base fields match; a MsgUnPin with the same fields is not
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is MsgPin && super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    override fun toString(): String = "MsgPin() ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgPin> = object : Serializer.Creator<MsgPin> {
            override fun createFromSerializer(s: Serializer): MsgPin = MsgPin(s)
            override fun newArray(size: Int): Array<MsgPin?> = arrayOfNulls(size)
        }
    }
}
