/*
 * Collects member ids into three sets by member type so they can be loaded. add routes each member
 * by its type and drops UNKNOWN members, and isEmpty is true only when all three sets are empty.
 */
package com.vk.im.engine.models

import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntSet

/**
 * Ids of the users, e-mails and groups that must be loaded.
 */
class MissedMembers(
    val users: IntSet = IntArraySet(),
    val emails: IntSet = IntArraySet(),
    val groups: IntSet = IntArraySet()
) {
    fun add(member: Member) {
        when (member.type) {
            MemberType.USER -> users.add(member.id)
            MemberType.EMAIL -> emails.add(member.id)
            MemberType.GROUP -> groups.add(member.id)
            MemberType.UNKNOWN -> {
            }
        }
    }

    fun isEmpty(): Boolean = users.isEmpty() && emails.isEmpty() && groups.isEmpty()

    override fun toString(): String = "MissedMembers(users=$users, emails=$emails, groups=$groups)"
}
