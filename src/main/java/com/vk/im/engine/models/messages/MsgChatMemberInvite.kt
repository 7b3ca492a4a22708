/*
 * Defines the service message that records an invite, as a Msg subclass that adds one Member to
 * the fields Msg already keeps. writeExtra appends the member after the base fields and readExtra
 * reads them back in the same order. CREATOR, the private Serializer constructor and
 * readFromSerializer rebuild a message from a stream. The copy constructor, equals and hashCode
 * all treat the member together with the base message.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member

/** Service message: [member] was invited to the chat. */
class MsgChatMemberInvite : Msg {
    var member: Member = Member()

    constructor() : super()

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    constructor(msg: MsgChatMemberInvite) : super() {
        super.copyFrom(msg)
        // Assigns the same Member object, so the copy and its source share one Member instance.
        member = msg.member
    }

    override fun copy(): Msg = MsgChatMemberInvite(this)

    override fun writeExtra(s: Serializer) {
        super.writeExtra(s)
        s.writeStreamParcelable(member)
    }

    override fun readExtra(s: Serializer) {
        super.readExtra(s)
        with(s) {
            // Runs after super.readExtra because writeExtra writes the base fields first. The !!
            // throws a NullPointerException if the read yields null.
            member = readStreamParcelable<Member>(Member::class.java.classLoader)!!
        }
    }

    override fun equals(other: Any?): Boolean = other is MsgChatMemberInvite && super.equals(other) && member == other.member

    override fun hashCode(): Int = 31 * super.hashCode() + member.hashCode()

    override fun toString(): String = "MsgChatMemberInvite(member=$member) ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgChatMemberInvite> = object : Serializer.Creator<MsgChatMemberInvite> {
            override fun createFromSerializer(s: Serializer): MsgChatMemberInvite = MsgChatMemberInvite(s)
            override fun newArray(size: Int): Array<MsgChatMemberInvite?> = arrayOfNulls(size)
        }
    }
}
