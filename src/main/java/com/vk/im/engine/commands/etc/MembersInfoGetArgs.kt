/*
 * Holds the query for member profile lookups: which user, email and group ids to fetch, the source
 * to read from, whether to wait for the network, and an opaque payload. Instances come only from
 * the nested Builder. Its add methods all fill one PeerIds object, and every method returns the
 * builder for chaining. build() reads the builder's current values into a new args object. The
 * payload is left out of equals, hashCode and toString, so two args that differ only in payload
 * compare equal.
 */
package com.vk.im.engine.commands.etc

import com.vk.im.engine.models.MissedMembers
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.PeerIds
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Source
import com.vk.im.engine.utils.collection.IntCollection

class MembersInfoGetArgs private constructor(
    builder: MembersInfoGetArgs.Builder
) {
    /**
     * This is the builder's own PeerIds object, not a copy, so ids added through the builder after
     * build() also change this args object and its hash.
     */
    val ids = builder.ids
    val source = builder.source
    val isAwaitNetwork = builder.isAwaitNetwork
    /**
     * Not compared or printed; it is only passed on to the lookup commands.
     */
    val payload = builder.payload

    override fun toString(): String {
        return "MembersInfoGetArgs(ids=$ids, source=$source, isAwaitNetwork=$isAwaitNetwork)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MembersInfoGetArgs) return false
        if (ids != other.ids) return false
        if (source != other.source) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        return true
    }

    override fun hashCode(): Int {
        var result = ids.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        return result
    }

    class Builder {
        /**
         * Defaults when no setter is called: ids empty, source CACHE, no network wait, payload
         * null.
         */
        val ids: PeerIds = PeerIds()
        var source: Source = Source.CACHE
            private set
        var isAwaitNetwork: Boolean = false
            private set
        var payload: Any? = null
            private set

        fun mergeIds(memberIds: PeerIds): MembersInfoGetArgs.Builder {
            ids.addAll(memberIds)
            return this
        }

        /** Adds the ids of [members] (users, emails and groups). */
        fun addMembers(members: MissedMembers): MembersInfoGetArgs.Builder {
            ids.users().addAll(members.users)
            ids.emails().addAll(members.emails)
            ids.groups().addAll(members.groups)
            return this
        }

        /**
         * Delegates to addMember for each element, so the same type routing and the UNKNOWN skip
         * apply to every element.
         */
        fun addMembers(members: Collection<Member>): MembersInfoGetArgs.Builder {
            for (member in members) {
                addMember(member)
            }
            return this
        }

        fun addMember(member: Member): MembersInfoGetArgs.Builder {
            when (member.type) {
                MemberType.USER -> ids.users().add(member.id)
                MemberType.EMAIL -> ids.emails().add(member.id)
                MemberType.GROUP -> ids.groups().add(member.id)
                // Members of UNKNOWN type are dropped silently and add no id.
                MemberType.UNKNOWN -> Unit
            }
            return this
        }

        fun addUserIds(userIds: IntCollection): MembersInfoGetArgs.Builder {
            ids.users().addAll(userIds)
            return this
        }

        fun addEmailIds(emailIds: IntCollection): MembersInfoGetArgs.Builder {
            ids.emails().addAll(emailIds)
            return this
        }

        fun addGroupIds(groupIds: IntCollection): MembersInfoGetArgs.Builder {
            ids.groups().addAll(groupIds)
            return this
        }

        fun setSource(source: Source): MembersInfoGetArgs.Builder {
            this.source = source
            return this
        }

        fun setAwaitNetwork(awaitNetwork: Boolean): MembersInfoGetArgs.Builder {
            isAwaitNetwork = awaitNetwork
            return this
        }

        fun setPayload(payload: Any?): MembersInfoGetArgs.Builder {
            this.payload = payload
            return this
        }

        /**
         * Can be called more than once; each result shares the same ids object.
         */
        fun build(): MembersInfoGetArgs {
            return MembersInfoGetArgs(this)
        }
    }
}
