/*
 * Produces the plain-text body of service messages for places that need a String. format resolves
 * the sender's name and sex from the profiles, then picks the MemberEventFormatter method that
 * fits the message's class. Each call passes empty span lists and the result is turned into a
 * String. Invites and kicks where the member is the sender become the "returned" and "left"
 * wordings.
 */
package com.vk.im.ui.formatters

import android.content.Context
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgChatAvatarRemove
import com.vk.im.engine.models.messages.MsgChatAvatarUpdate
import com.vk.im.engine.models.messages.MsgChatCreate
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.messages.MsgChatMemberKick
import com.vk.im.engine.models.messages.MsgChatTitleUpdate
import com.vk.im.engine.models.messages.MsgJoinByLink
import com.vk.im.engine.models.messages.MsgPin
import com.vk.im.engine.models.messages.MsgUnPin
import com.vk.im.engine.models.users.UserSex

/**
 * The plain text of a service message (chat created, title or photo changed, a member invited,
 * kicked, left or back, joined by link, a message pinned or unpinned), as the list's rows word it.
 * Other messages give an empty string.
 */
class MsgBodyFormatter(context: Context) {
    /**
     * Resolves sender and member names from the profiles.
     */
    private val nameFormatter = PeerNameFormatter()
    /**
     * Built with this formatter's context, so its strings follow that context's locale.
     */
    private val eventFormatter = MemberEventFormatter(context)

    fun format(msg: Msg, profiles: Profiles): String {
        // The sender's name is resolved for every message, even when the message is not a service
        // event.
        val name = nameFormatter.formatMember(msg.from, profiles)
        val sex = sexOf(msg.from, profiles)
        // The first matching class wins; any other message type gives "".
        val text: CharSequence = when (msg) {
            is MsgChatCreate -> eventFormatter.formatChatCreate(name, sex, emptyList(), msg.chatTitle, emptyList())
            is MsgChatTitleUpdate -> eventFormatter.formatTitleUpdate(name, sex, emptyList(), msg.chatTitle, emptyList())
            is MsgChatAvatarUpdate -> eventFormatter.format(name, sex, emptyList())
            is MsgChatAvatarRemove -> eventFormatter.formatAvatarRemove(name, sex, emptyList())
            is MsgChatMemberInvite -> if (msg.member == msg.from) {
                eventFormatter.formatSingleInvite(name, sex, emptyList())
            } else {
                // The second name is the invited member, looked up in the same profiles.
                eventFormatter.formatInvite(name, sex, emptyList(), nameFormatter.formatMember(msg.member, profiles), emptyList())
            }
            is MsgChatMemberKick -> if (msg.member == msg.from) {
                // A member kicking themselves means they left the chat.
                eventFormatter.formatSingleKick(name, sex, emptyList())
            } else {
                eventFormatter.formatKick(name, sex, emptyList(), nameFormatter.formatMember(msg.member, profiles), emptyList())
            }
            is MsgJoinByLink -> eventFormatter.formatJoinByLink(name, sex, emptyList())
            is MsgPin -> eventFormatter.formatPin(name, sex, emptyList())
            is MsgUnPin -> eventFormatter.formatUnpin(name, sex, emptyList())
            else -> ""
        }
        // Spans are dropped here; none were given anyway.
        return text.toString()
    }

    /**
     * Only users are looked up. Non-users, and users missing from profiles, get UNKNOWN.
     */
    private fun sexOf(member: Member, profiles: Profiles): UserSex =
            if (member.type == MemberType.USER) profiles.users[member.id]?.sex ?: UserSex.UNKNOWN else UserSex.UNKNOWN
}
