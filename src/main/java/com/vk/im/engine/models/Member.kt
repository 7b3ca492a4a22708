/*
 * Identifies a conversation member by a MemberType and a numeric id, and derives signed ids from
 * them. It is immutable and compares by type and id. It serializes as two ints, the type's int
 * code and then the id, which the private Serializer constructor reads back in that order.
 */
package com.vk.im.engine.models

import android.os.Parcel

import com.vk.core.serialize.Serializer

class Member : Serializer.StreamParcelable {

    val type: MemberType
    val id: Int

    /**
     * Maps the pair to one peer number: users keep their id, groups are negated, emails are
     * negated and shifted, and unknown keeps its id. For example, group 5 gives -5 and email 5
     * gives -2000000005.
     */
    val peerId: Int
        get() = when (type) {
            MemberType.USER -> id
            MemberType.GROUP -> -id
            MemberType.EMAIL -> -id - 2000000000
            MemberType.UNKNOWN -> id
        }

    /**
     * Unlike peerId, only groups are negated here; an email member keeps its positive id, so email
     * 5 gives 5.
     */
    val signedId: Int
        get() = if (type == MemberType.GROUP) -id else id

    @JvmOverloads
    constructor(type: MemberType = MemberType.UNKNOWN, id: Int = 0) {
        this.type = type
        this.id = id
    }

    constructor(member: Member) {
        type = member.type
        id = member.id
    }

    private constructor(s: Serializer) : this(MemberType.fromInt(s.readInt()), s.readInt())

    fun copy(): Member = Member(this)

    fun hasSameTypeAndId(member: Member): Boolean {
        return hasSameTypeAndId(member.type, member.id)
    }

    fun hasSameTypeAndId(type: MemberType, id: Int): Boolean {
        return this.type == type && this.id == id
    }

    fun hasType(type: MemberType): Boolean {
        return this.type == type
    }

    fun hasNotSameTypeAndId(member: Member): Boolean {
        return !hasSameTypeAndId(member)
    }

    fun hasNotType(type: MemberType): Boolean {
        return !hasType(type)
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(type.toInt())
        s.writeInt(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) {
            return false
        }

        other as Member

        if (type != other.type) return false
        if (id != other.id) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal members hash equally.
     */
    override fun hashCode(): Int = 31 * type.hashCode() + id

    override fun toString(): String {
        return "Member(type=$type, id=$id)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<Member> = object : Serializer.Creator<Member> {
            override fun createFromSerializer(s: Serializer): Member {
                return Member(s)
            }

            override fun newArray(size: Int): Array<Member?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun createEmpty(): Member = Member()

        /**
         * Same as user(senderId), exposed as a static for Java callers.
         */
        @JvmStatic
        fun fromUserId(senderId: Int): Member = user(senderId)

        fun user(id: Int): Member = Member(MemberType.USER, id)

        fun group(id: Int): Member = Member(MemberType.GROUP, id)
    }
}
