/*
 * Gathers the ids of every member a batch of messages refers to and resolves them from the cache
 * into one ProfilesInfo. The ids come from direct senders, users invited to or kicked from a chat,
 * and the senders of forwarded messages at any nesting depth. They are sorted into user, email and
 * group sets, so duplicates collapse. One cache lookup per set then fills the matching field of
 * the result. Commands compare and hash by the ids of their messages, not by the message objects.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.emails.EmailsGetByIdCmd
import com.vk.im.engine.commands.groups.GroupsGetByIdCmd
import com.vk.im.engine.commands.users.UsersGetByIdCmd
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.messages.MsgChatMemberKick
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.utils.describe
import com.vk.im.engine.utils.equalIds
import com.vk.im.engine.utils.hashIds
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntSet

class MsgListLoadRelatedEntitiesCmd(private val messages: Collection<Msg>) :
        BaseCommand<ProfilesInfo>() {

    // Member id excluded when collecting message authors
    private var selfId = 0

    override fun toString() = "MsgListLoadRelatedEntitiesCmd(history=${messages.describe()})"

    /**
     * Two commands are equal when their message collections match by id through equalIds. hashCode
     * below uses hashIds over the same ids.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MsgListLoadRelatedEntitiesCmd
        return messages.equalIds(other.messages)
    }

    override fun hashCode() = messages.hashIds()

    override fun execute(env: EngineApi): ProfilesInfo {
        val users = IntArraySet()
        val emails = IntArraySet()
        val groups = IntArraySet()
        if (messages.isNotEmpty()) {
            for (msg in messages) {
                // The sender check against selfId applies to direct senders only. Senders of any
                // other member type fall to the else branch and are not collected.
                if (msg.from.id != selfId) {
                    when (msg.from.type) {
                        MemberType.USER -> users.add(msg.from.id)
                        MemberType.EMAIL -> emails.add(msg.from.id)
                        MemberType.GROUP -> groups.add(msg.from.id)
                        else -> {}
                    }
                }
                // For invite and kick messages only the affected member is added, and only when it
                // is a user other than selfId. Email or group members are ignored here.
                if (msg is MsgChatMemberInvite) {
                    val type = msg.member.type
                    val memberId = msg.member.id
                    if (MemberType.USER == type && selfId != memberId) {
                        users.add(memberId)
                    }
                }
                if (msg is MsgChatMemberKick) {
                    val type = msg.member.type
                    val memberId = msg.member.id
                    if (MemberType.USER == type && selfId != memberId) {
                        users.add(memberId)
                    }
                }
                // Forwarded messages are walked only for MsgFromUser. Other message kinds
                // contribute just their sender and any invited or kicked member.
                if (msg is MsgFromUser) {
                    msg.attaches
                    collectMemberIds(msg.forwards, users, emails, groups)
                }
            }
        }
        val profiles = ProfilesInfo()
        // All three lookups are issued even when a set is empty, and each one reads from the cache
        // only.
        profiles.users = env.executeBlocking(this,
                UsersGetByIdCmd(users, Source.CACHE))
        profiles.emails = env.executeBlocking(this,
                EmailsGetByIdCmd(emails, Source.CACHE))
        profiles.groups = env.executeBlocking(this,
                GroupsGetByIdCmd(groups, Source.CACHE))
        return profiles
    }

    /**
     * Walks forwarded messages depth-first, recursing into each forward's own forwards, so the
     * recursion depth equals the forward nesting depth. Unlike the top-level loop, it applies no
     * selfId check. An empty list returns immediately and ends that branch of the recursion.
     */
    private fun collectMemberIds(list: List<FwdMsg>, users: IntSet, emails: IntSet, groups: IntSet) {
        if (list.isEmpty()) {
            return
        }
        for (x in list.indices) {
            val msg = list[x]
            when (msg.from.type) {
                MemberType.USER -> users.add(msg.from.id)
                MemberType.EMAIL -> emails.add(msg.from.id)
                MemberType.GROUP -> groups.add(msg.from.id)
                else -> {}
            }
            msg.attaches
            collectMemberIds(msg.forwards, users, emails, groups)
        }
    }
}
