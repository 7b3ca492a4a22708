/*
 * Holds one chat member record and exposes the inner member's id, type and signedId as its own. It
 * stores the record with Serializer: serializeTo writes both members, the join time and the two
 * flags. The private constructor reads them back in the same order.
 */
package com.vk.im.engine.models.dialogs

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType

/**
 * A member of a chat: who, invited by whom and when, and what the current user may do with them.
 */
data class DialogMember(
    val member: Member = Member(),
    val invitedBy: Member = Member(),
    val joinTime: Long = 0,
    val isAdmin: Boolean = false,
    val canKick: Boolean = false
) : Serializer.StreamParcelable {

    val id: Int
        get() = member.id

    val type: MemberType
        get() = member.type

    val signedId: Int
        get() = member.signedId

    /**
     * Asks the inner member, not invitedBy.
     */
    fun isType(type: MemberType): Boolean = member.hasType(type)

    /**
     * Both members are read with !!, so a null in either place throws; serializeTo always writes
     * them from non-null fields.
     */
    private constructor(s: Serializer) : this(
        s.readStreamParcelable<Member>(Member::class.java.classLoader)!!,
        s.readStreamParcelable<Member>(Member::class.java.classLoader)!!,
        s.readLong(),
        s.readBoolean(),
        s.readBoolean()
    )

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(member)
        s.writeStreamParcelable(invitedBy)
        s.writeLong(joinTime)
        s.writeBoolean(isAdmin)
        s.writeBoolean(canKick)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<DialogMember> = object : Serializer.CreatorAdapter<DialogMember>() {
            override fun createFromSerializer(s: Serializer): DialogMember = DialogMember(s)
            override fun newArray(size: Int): Array<DialogMember?> = arrayOfNulls(size)
        }
    }
}
