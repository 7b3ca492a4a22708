/*
 * Defines the service message for unpinning. It carries only the base Msg fields and is rebuilt
 * from a stream through CREATOR and readFromSerializer.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer

/** Service message: the pinned message was unpinned. */
class MsgUnPin : Msg {
    constructor() : super()

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(msg: MsgUnPin) : super() {
        super.copyFrom(msg)
    }

    override fun copy(): Msg = MsgUnPin(this)

    /**
     * The type check separates an unpin from a pin that has the same ids, sender and time.
     */
    override fun equals(other: Any?): Boolean = other is MsgUnPin && super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    override fun toString(): String = "MsgUnPin() ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgUnPin> = object : Serializer.Creator<MsgUnPin> {
            override fun createFromSerializer(s: Serializer): MsgUnPin = MsgUnPin(s)
            override fun newArray(size: Int): Array<MsgUnPin?> = arrayOfNulls(size)
        }
    }
}
