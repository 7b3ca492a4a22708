/*
 * Gathers member ids into three private sets keyed by member type and exposes them as IntSet.
 * Members go in through add or addAll, and other PeerIds merge in through addAll or mergeIds.
 * filterPresent yields a new PeerIds of the ids still missing from a Profiles lookup, and join
 * flattens everything into one string of peer ids.
 */
package com.vk.im.engine.models

import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntSet

/**
 * Ids of users, e-mails and groups collected from dialogs and messages, to load their profiles.
 */
class PeerIds {
    private val users = IntArraySet()
    private val emails = IntArraySet()
    private val groups = IntArraySet()

    fun users(): IntSet = users

    fun emails(): IntSet = emails

    fun groups(): IntSet = groups

    /**
     * UNKNOWN members are dropped, and a repeated id is kept once because the target is a set.
     */
    fun add(member: Member) {
        when (member.type) {
            MemberType.USER -> users.add(member.id)
            MemberType.EMAIL -> emails.add(member.id)
            MemberType.GROUP -> groups.add(member.id)
            MemberType.UNKNOWN -> {
            }
        }
    }

    fun addAll(members: Collection<Member>) {
        members.forEach { add(it) }
    }

    fun addAll(other: PeerIds) {
        users.addAll(other.users)
        emails.addAll(other.emails)
        groups.addAll(other.groups)
    }

    /** Adds the ids of [other]; returns this. */
    fun mergeIds(other: PeerIds): PeerIds = apply { addAll(other) }

    /** The ids whose profiles [profiles] lacks. */
    fun filterPresent(profiles: Profiles): PeerIds {
        // Builds a fresh PeerIds and leaves this one untouched. An id counts as missing when the
        // matching Profiles map returns null for it.
        val result = PeerIds()
        for (i in 0 until users.size()) users.get(i).let { if (profiles.users[it] == null) result.users.add(it) }
        for (i in 0 until emails.size()) emails.get(i).let { if (profiles.emails[it] == null) result.emails.add(it) }
        for (i in 0 until groups.size()) groups.get(i).let { if (profiles.groups[it] == null) result.groups.add(it) }
        return result
    }

    fun isEmpty(): Boolean = users.isEmpty() && emails.isEmpty() && groups.isEmpty()

    /** All ids as signed peer ids (groups negative, e-mails below -2000000000), joined by [separator]. */
    fun join(separator: String): String {
        // Output order is all users, then all e-mails, then all groups, each in its set's index
        // order. With no ids the result is an empty string.
        val peers = ArrayList<Int>()
        for (i in 0 until users.size()) peers.add(Member(MemberType.USER, users.get(i)).peerId)
        for (i in 0 until emails.size()) peers.add(Member(MemberType.EMAIL, emails.get(i)).peerId)
        for (i in 0 until groups.size()) peers.add(Member(MemberType.GROUP, groups.get(i)).peerId)
        return peers.joinToString(separator)
    }

    override fun equals(other: Any?): Boolean =
        other is PeerIds && users == other.users && emails == other.emails && groups == other.groups

    override fun hashCode(): Int = 31 * (31 * users.hashCode() + emails.hashCode()) + groups.hashCode()

    override fun toString(): String = "PeerIds(users=$users, emails=$emails, groups=$groups)"
}
