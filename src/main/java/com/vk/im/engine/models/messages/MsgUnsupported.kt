package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer

/** A message of a kind this app cannot show. */
class MsgUnsupported : Msg {
    constructor() : super()

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(msg: MsgUnsupported) : super() {
        super.copyFrom(msg)
    }

    /** Any other kind of message, shown as unsupported with its ids, sender and time. */
    constructor(msg: Msg) : super() {
        super.copyFrom(msg)
    }

    override fun copy(): Msg = MsgUnsupported(this)

    override fun equals(other: Any?): Boolean = other is MsgUnsupported && super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    override fun toString(): String = "MsgUnsupported() ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgUnsupported> = object : Serializer.Creator<MsgUnsupported> {
            override fun createFromSerializer(s: Serializer): MsgUnsupported = MsgUnsupported(s)
            override fun newArray(size: Int): Array<MsgUnsupported?> = arrayOfNulls(size)
        }
    }
}
