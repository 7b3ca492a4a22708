package com.vk.im.engine.internal.parsers

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import org.json.JSONArray

/**
 * Turns the API's signed member ids into members: positive - user, negative - group, below
 * -2000000000 - e-mail (the inverse of Member.peerId).
 */
object MemberResolver {
    private const val EMAIL_OFFSET = 2000000000

    @JvmStatic
    fun resolve(id: Int): Member = when {
        id > 0 -> Member(MemberType.USER, id)
        id < -EMAIL_OFFSET -> Member(MemberType.EMAIL, -id - EMAIL_OFFSET)
        id < 0 -> Member(MemberType.GROUP, -id)
        else -> Member()
    }

    @JvmStatic
    fun resolveMembers(ids: JSONArray?): List<Member> {
        ids ?: return emptyList()
        return List(ids.length()) { resolve(ids.getInt(it)) }
    }
}
