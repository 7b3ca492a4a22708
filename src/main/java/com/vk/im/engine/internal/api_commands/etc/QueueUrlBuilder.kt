/*
 * Assembles a query URL from an action, a member's peer id and that member's queue entries, with
 * wait fixed at 25.
 */
package com.vk.im.engine.internal.api_commands.etc

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.queue.QueueEntry

object QueueUrlBuilder {

    @JvmStatic
    fun buildUrl(baseUrl: String, action: Action, member: Member, queue: Collection<QueueEntry>, timestamp: Long): String {
        val actionStr = when (action) {
            Action.CHECK -> "a_check"
            Action.RELEASE -> "a_release"
        }

        val id = member.peerId()
        // Keys join with no separator and timestamps with underscores, so keys a, b and ts 1, 2
        // give key=ab&ts=1_2.
        val keys = queue.joinToString(separator = "") { it.key() }
        val tss = queue.joinToString(separator = "_") { it.ts().toString() }

        return "$baseUrl?act=$actionStr&id=$id&wait=25&key=$keys&ts=$tss"
    }

    enum class Action { CHECK, RELEASE }
}
