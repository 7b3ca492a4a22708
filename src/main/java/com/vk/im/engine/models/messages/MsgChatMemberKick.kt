/*
 * Defines the service message for a member who left or was removed, built like the invite message:
 * one Member on top of the base Msg fields. writeExtra and readExtra handle the member after the
 * base fields in a fixed order, and CREATOR rebuilds an instance through the private Serializer
 * constructor. equals and hashCode compare and mix the member together with everything Msg
 * compares.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member

/** Service message: [member] left or was removed from the chat. */
class MsgChatMemberKick : Msg {
    var member: Member = Member()

    constructor() : super()

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(msg: MsgChatMemberKick) : super() {
        super.copyFrom(msg)
        // Kotlin assigns the reference here, so both messages point at one Member.
        member = msg.member
    }

    override fun copy(): Msg = MsgChatMemberKick(this)

    override fun writeExtra(s: Serializer) {
        super.writeExtra(s)
        s.writeStreamParcelable(member)
    }

    override fun readExtra(s: Serializer) {
        super.readExtra(s)
        with(s) {
            // The order must mirror writeExtra: base fields first, then the member. A null read
            // fails at !!.
            member = readStreamParcelable<Member>(Member::class.java.classLoader)!!
        }
    }

    override fun equals(other: Any?): Boolean = other is MsgChatMemberKick && super.equals(other) && member == other.member

    override fun hashCode(): Int = 31 * super.hashCode() + member.hashCode()

    override fun toString(): String = "MsgChatMemberKick(member=$member) ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgChatMemberKick> = object : Serializer.Creator<MsgChatMemberKick> {
            override fun createFromSerializer(s: Serializer): MsgChatMemberKick = MsgChatMemberKick(s)
            override fun newArray(size: Int): Array<MsgChatMemberKick?> = arrayOfNulls(size)
        }
    }
}
