package com.vk.im.engine.models

/** Members to offer for a mention in a chat (with how fresh the list is), and their profiles. */
class Suggestion(
    val members: EntityValue<List<Member>> = EntityValue(emptyList(), false, false),
    val profiles: ProfilesInfo = ProfilesInfo()
) {
    constructor(other: Suggestion) : this(other.members, other.profiles)

    override fun toString(): String = "Suggestion(members=$members)"
}
