/*
 * Keeps an ordered, mutable list of dialog members that can be iterated, compared by content, and
 * reordered so that a given member comes first. The constructors copy the passed members into the
 * private list. The members property hands out a snapshot, while iterator exposes the live list.
 */
package com.vk.im.engine.models.dialogs

import com.vk.im.engine.models.Member

class DialogMembersList() : Iterable<DialogMember> {

    private val list: MutableList<DialogMember> = ArrayList()

    constructor( members: Collection<DialogMember>) : this() {
        list.addAll(members)
    }

    constructor( vararg members: DialogMember) : this(members.asList())


    /**
     * Builds a fresh copy on each read, so a later sort does not change a copy already taken.
     */
    val members: List<DialogMember> get() = list.toList()


    val size: Int get() = list.size


    /**
     * Iterates the live list, so calling remove() through it changes this object.
     */
    override fun iterator(): MutableIterator<DialogMember> {
        return list.listIterator()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DialogMembersList) return false
        return list == other.list
    }

    override fun hashCode(): Int {
        return list.hashCode()
    }

    override fun toString(): String {
        return "DialogMembersList(list=$list)"
    }

    fun sortByMember(member: Member) {
        list.sortWith(MemberPriorityComparator(member))
    }

    companion object {
        /**
         * Puts members matching [target] first, then orders by signedId.
         */
        private class MemberPriorityComparator(private val target: Member) : Comparator<DialogMember> {
            override fun compare(p1: DialogMember, p2: DialogMember): Int {
                val e1 = p1.member.hasSameTypeAndId(target)
                val e2 = p2.member.hasSameTypeAndId(target)
                // If both match or neither does, the order falls back to signedId ascending, e.g.
                // 3 before 7. Otherwise the matching member sorts first.
                if (e1 && e2 || !e1 && !e2) {
                    val e1 = p1.signedId
                    val e2 = p2.signedId
                    return if (e1 < e2) -1 else if (e1 == e2) 0 else 1
                }
                return if (e1) -1 else 1
            }
        }
    }
}
