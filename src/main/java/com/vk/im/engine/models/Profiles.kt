/*
 * Holds users, emails and groups in three SparseArrays keyed by each entity's id, and its add,
 * put, merge and clear operations change those arrays in place. The primary constructor stores the
 * arrays it receives without copying them. As a result, instances built by copyOf share every
 * array that is not replaced, while copy clones all three. Serialization writes the arrays as
 * lists in the fixed order users, emails, groups, and the private serializer constructor must read
 * them back in that same order.
 */
package com.vk.im.engine.models

import android.util.SparseArray
import com.vk.core.extensions.SparseArrayExt
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User

/**
 * Служебный класс.
 *
 * @see com.vk.im.engine.models.ProfilesInfo
 */
class Profiles(
        users: SparseArray<User> = SparseArray(),
        emails: SparseArray<Email> = SparseArray(),
        groups: SparseArray<Group> = SparseArray()
) : Serializer.StreamParcelableAdapter() {

    val users = users
        get() = field

    val emails = emails
        get() = field

    val groups = groups
        get() = field

    /**
     * Each list is indexed by id, and when two entries share an id SparseArray.put keeps the later
     * one, so [u1 with id 5, u2 with id 5] yields only u2.
     */
    constructor(users: List<User>, emails: List<Email>, groups: List<Group>) : this(
            users = SparseArray<User>(users.size).apply { users.forEach { put(it.id, it) } },
            emails = SparseArray<Email>(emails.size).apply { emails.forEach { put(it.id, it) } },
            groups = SparseArray<Group>(groups.size).apply { groups.forEach { put(it.id, it) } }
    )

    /**
     * All three lists must be present in the stream, because a null read makes the !! throw a
     * NullPointerException.
     */
    private constructor(serializer: Serializer) : this(
            serializer.readArrayList(User.CREATOR)!!,
            serializer.readArrayList(Email.CREATOR)!!,
            serializer.readArrayList(Group.CREATOR)!!
    )

    /**
     * True only when all three arrays are empty.
     */
    fun isEmpty(): Boolean =
            SparseArrayExt.isEmpty(users) && SparseArrayExt.isEmpty(emails) && SparseArrayExt.isEmpty(groups)

    /**
     * Looks up the id in the array that matches the peer type; any other PeerType is never
     * reported as contained.
     */
    fun containsPeer(peerType: PeerType, peerId: Int): Boolean = when (peerType) {
        PeerType.USER -> users[peerId] != null
        PeerType.GROUP -> groups[peerId] != null
        PeerType.EMAIL -> emails[peerId] != null
        else -> false
    }

    fun addUser(user: User) {
        users.put(user.id, user)
    }

    fun putUsers(users: SparseArray<User>) {
        SparseArrayExt.putAll(this.users, users)
    }

    fun addEmail(email: Email) {
        emails.put(email.id, email)
    }

    fun putEmails(emails: SparseArray<Email>) {
        SparseArrayExt.putAll(this.emails, emails)
    }

    fun addGroup(group: Group) {
        groups.put(group.id, group)
    }

    fun addGroups(groups: Collection<Group>) {
        groups.forEach { this.groups.put(it.id, it) }
    }

    fun putAll(membersInfo: Profiles) {
        SparseArrayExt.putAll(users, membersInfo.users)
        SparseArrayExt.putAll(emails, membersInfo.emails)
        SparseArrayExt.putAll(groups, membersInfo.groups)
    }

    fun clear() {
        users.clear()
        emails.clear()
        groups.clear()
    }

    /** A copy with arrays of its own. */
    fun copy() = Profiles(users.clone(), emails.clone(), groups.clone())

    /**
     * Does the same as putAll but returns this, so calls can be chained.
     */
    fun mergeFrom(other: Profiles) = apply {
        SparseArrayExt.putAll(users, other.users)
        SparseArrayExt.putAll(emails, other.emails)
        SparseArrayExt.putAll(groups, other.groups)
    }

    override fun serializeTo(s: Serializer) {
        s.writeList(SparseArrayExt.toList(users))
        s.writeList(SparseArrayExt.toList(emails))
        s.writeList(SparseArrayExt.toList(groups))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Profiles) return false

        if (users != other.users) return false
        if (emails != other.emails) return false
        if (groups != other.groups) return false

        return true
    }

    /**
     * Combines the three array hashes with the usual multiplier 31, matching the fields that
     * equals compares.
     */
    override fun hashCode(): Int {
        var result = users.hashCode()
        result = 31 * result + emails.hashCode()
        result = 31 * result + groups.hashCode()
        return result
    }

    override fun toString(): String {
        return "Profiles(users=$users, emails=$emails, groups=$groups)"
    }

    companion object {

        /**
         * The result shares info's array for every argument left at its default, so adding to one
         * instance changes the other as well.
         */
        fun copyOf(
                info: Profiles,
                users: SparseArray<User> = info.users,
                emails: SparseArray<Email> = info.emails,
                groups: SparseArray<Group> = info.groups
        ) = Profiles(users, emails, groups)

        @JvmField
        val CREATOR: Serializer.Creator<Profiles> = object : Serializer.CreatorAdapter<Profiles>() {
            override fun createFromSerializer(s: Serializer): Profiles = Profiles(s)

            override fun newArray(size: Int): Array<Profiles?> = arrayOfNulls(size)
        }
    }
}
