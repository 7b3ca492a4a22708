package com.vk.im.engine.commands

import com.vk.im.engine.EngineApi
import com.vk.im.engine.models.Member

/** Commands on who is typing now (TypingManager keeps it from the long poll). */
object TypingCmds {

    /** Who types in which dialog, by dialog id. */
    class GetTypingMembersCmd : BaseCommand<Map<Int, List<Member>>>() {
        override fun execute(env: EngineApi): Map<Int, List<Member>> {
            val members = env.typingManager.typingMembers
            val result = HashMap<Int, List<Member>>(members.size())
            for (i in 0 until members.size()) {
                result[members.keyAt(i)] = members.valueAt(i)
            }
            return result
        }
    }
}
