/*
 * Tracks users, emails and groups in three EntityIntMaps, each of which has cached, missed and
 * expired parts. Members can be checked against these maps, and the absent or stale ones can be
 * gathered into MissedMembers. Entries from another instance are folded in with merge or assignAll
 * and dropped with remove. toProfiles exposes only the cached parts as a Profiles. Serialization
 * writes the three maps in the order users, emails, groups, and the private serializer constructor
 * reads them back in that same order.
 */
package com.vk.im.engine.models

import android.util.SparseArray
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Модель для хранения сведений о кэшируемых сущностях
 */
class ProfilesInfo(
        users: EntityIntMap<User>,
        emails: EntityIntMap<Email>,
        groups: EntityIntMap<Group>
) : Serializer.StreamParcelableAdapter() {

    var users = users
        set(value) {
            field = value
        }

    var emails = emails
        set(value) {
            field = value
        }

    var groups = groups
        set(value) {
            field = value
        }

    constructor() : this(EntityIntMap<User>(0), EntityIntMap<Email>(0), EntityIntMap<Group>(0))

    constructor(
            users: SparseArray<User> = SparseArray(0),
            emails: SparseArray<Email> = SparseArray(0),
            groups: SparseArray<Group> = SparseArray(0)
    ) : this(EntityIntMap(users), EntityIntMap(emails), EntityIntMap(groups))

    constructor(users: List<User>, emails: List<Email>, groups: List<Group>) : this(
            EntityIntMap(SparseArray<User>(users.size).apply { users.forEach { put(it.id, it) } }),
            EntityIntMap(SparseArray<Email>(emails.size).apply { emails.forEach { put(it.id, it) } }),
            EntityIntMap(SparseArray<Group>(groups.size).apply { groups.forEach { put(it.id, it) } })
    )

    /**
     * This call resolves to the SparseArray constructor, so each of info's arrays is wrapped in an
     * EntityIntMap.
     */
    constructor(info: Profiles) : this(info.users, info.emails, info.groups)

    private constructor(serializer: Serializer) : this(
            EntityIntMap.read(serializer, User::class.java),
            EntityIntMap.read(serializer, Email::class.java),
            EntityIntMap.read(serializer, Group::class.java)
    )

    /**
     * Checks with contains, unlike isNotCached, which uses containsActual; a member of any other
     * type returns false.
     */
    fun containsMember(member: Member): Boolean {
        return when (member.type) {
            MemberType.USER -> users.contains(member.id)
            MemberType.EMAIL -> emails.contains(member.id)
            MemberType.GROUP -> groups.contains(member.id)
            else -> false
        }
    }

    /**
     * Adds every member that isNotCached reports. A member whose type is not USER, EMAIL or GROUP
     * is therefore always added: the when yields false and the negation turns that into true.
     */
    fun collectMissing(members: Collection<Member>): MissedMembers = MissedMembers().apply {
        for (member in members) {
            if (member.isNotCached()) add(member)
        }
    }

    fun assignAll(info: ProfilesInfo) {
        users.copyFrom(info.users)
        emails.copyFrom(info.emails)
        groups.copyFrom(info.groups)
    }

    /**
     * Returns this so calls can be chained, whereas assignAll returns nothing.
     */
    fun merge(info: ProfilesInfo) = apply {
        users.mergeFrom(info.users)
        emails.mergeFrom(info.emails)
        groups.mergeFrom(info.groups)
    }

    /** Drops the users, emails and groups that [info] holds (cached or marked). */
    fun remove(info: ProfilesInfo) = apply {
        removeKeys(users, info.users.allKeys())
        removeKeys(emails, info.emails.allKeys())
        removeKeys(groups, info.groups.allKeys())
    }

    /**
     * Removes the keys from all three parts of the map. Cached entries are removed one key at a
     * time by walking the key indices, and the missed and expired parts are cleared in bulk, so
     * afterwards a removed id is left in none of them.
     */
    private fun removeKeys(map: EntityIntMap<*>, keys: IntCollection) {
        for (i in 0 until keys.size()) map.cached.remove(keys.get(i))
        map.missed.removeAll(keys)
        map.expired.removeAll(keys)
    }

    fun clear() {
        users.clear()
        emails.clear()
        groups.clear()
    }

    fun hasExpired(): Boolean {
        return users.hasExpired() || emails.hasExpired() || groups.hasExpired()
    }

    fun hasMissed(): Boolean {
        return users.hasMissed() || emails.hasMissed() || groups.hasMissed()
    }

    /**
     * True when any of the three maps has a missed or an expired entry.
     */
    fun needsSync() = hasMissed() || hasExpired()

    /**
     * Gathers each map's missed and expired entries separately and passes them to MissedMembers in
     * the order users, emails, groups.
     */
    fun collectMissedExpired(): MissedMembers {
        val users = this.users.collectMissedExpired()
        val emails = this.emails.collectMissedExpired()
        val groups = this.groups.collectMissedExpired()
        return MissedMembers(users, emails, groups)
    }

    /**
     * Profiles stores the arrays it is given without copying, so the result shares whatever arrays
     * cached returns for each map.
     */
    fun toProfiles(): Profiles = Profiles(
            users = users.cached,
            emails = emails.cached,
            groups = groups.cached
    )

    /**
     * Declared inside the class so that it reads this instance's maps; any MemberType other than
     * the three listed counts as not cached.
     */
    fun Member.isNotCached(): Boolean {
        return !when (type) {
            MemberType.USER -> users.containsActual(id)
            MemberType.EMAIL -> emails.containsActual(id)
            MemberType.GROUP -> groups.containsActual(id)
            else -> false
        }
    }

    override fun serializeTo(s: Serializer) {
        EntityIntMap.write(users, s)
        EntityIntMap.write(emails, s)
        EntityIntMap.write(groups, s)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfilesInfo) return false

        if (users != other.users) return false
        if (emails != other.emails) return false
        if (groups != other.groups) return false
        return true
    }

    override fun hashCode(): Int {
        var result = users.hashCode()
        result = 31 * result + emails.hashCode()
        result = 31 * result + groups.hashCode()
        return result
    }

    override fun toString(): String {
        return "ProfilesInfo(users=$users, emails=$emails, groups=$groups)"
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<ProfilesInfo> = object : Serializer.CreatorAdapter<ProfilesInfo>() {
            override fun createFromSerializer(s: Serializer): ProfilesInfo = ProfilesInfo(s)

            override fun newArray(size: Int): Array<ProfilesInfo?> = arrayOfNulls(size)
        }
    }
}
