/*
 * Renders a chat event in which one member invited another, as one TextView with both names bold
 * and clickable. bind stores the item, its MsgChatMemberInvite and the listener, then render
 * resolves both parties from the item's profiles and passes the names, the inviter's sex and the
 * two span lists to formatInvite. onUserChanged and onGroupChanged re-render from the stored item
 * only when the changed profile is one of the two parties.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.MessageUtils
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.spans.NoUnderlineClickableSpan
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListItem
import com.vk.im.ui.formatters.MemberEventFormatter
import com.vk.im.ui.formatters.PeerNameFormatter

class MemberInviteHolder(view: View) : BaseMsgHolder(view) {

    private val textView: TextView = view.findViewById(ResourceIds.IdRes2.text)
    private val nameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    /**
     * The span list is created once per holder and reused across binds. The click reads the invite
     * field at click time and does nothing before the first bind.
     */
    private val firstSpans = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val inviter = invite?.from ?: return
            memberClickListener?.onMemberClick(inviter)
        }
    })
    private val secondSpans = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val invitee = invite?.member ?: return
            memberClickListener?.onMemberClick(invitee)
        }
    })

    // State
    private var item: MsgListItem? = null
    private var invite: MsgChatMemberInvite? = null
    private var memberClickListener: AdapterListener? = null

    init {
        // ClickableSpans only receive clicks when the TextView has a link movement method.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: MsgListItem) {
        this.item = item
        // This cast throws ClassCastException for any other message type, so only invite messages
        // may be bound here.
        invite = item.msgItem.msg as MsgChatMemberInvite
        memberClickListener = item.listener

        render(item)
    }

    private fun render(item: MsgListItem) {
        val invite = item.msgItem.msg as MsgChatMemberInvite
        val inviter = invite.from
        val invitee = invite.member

        var inviterName = ""
        // Only a USER inviter can set the sex. GROUP and other member types keep UNKNOWN, as does
        // a user missing from profiles.
        var inviterSex = UserSex.UNKNOWN
        var inviteeName = ""

        when (inviter.type) {
            MemberType.USER -> {
                val user = item.profiles.users[inviter.id]
                inviterName = nameFormatter.formatUser(user, UserNameCase.NOM)
                inviterSex = user?.sex ?: UserSex.UNKNOWN
            }
            MemberType.GROUP -> {
                val group = item.profiles.groups[inviter.id]
                inviterName = nameFormatter.formatGroup(group)
            }
            else -> {
                inviterName = nameFormatter.defaultEllipsis()
            }
        }

        when (invitee.type) {
            MemberType.USER -> {
                val user = item.profiles.users[invitee.id]
                // The invitee is formatted in the ACC case and the inviter in NOM. The invitee's
                // sex is never read.
                inviteeName = nameFormatter.formatUser(user, UserNameCase.ACC)
            }
            MemberType.GROUP -> {
                val group = item.profiles.groups[invitee.id]
                inviteeName = nameFormatter.formatGroup(group)
            }
            else -> {
                inviteeName = nameFormatter.defaultEllipsis()
            }
        }

        textView.text = textFormatter.formatInvite(inviterName, inviterSex, firstSpans, inviteeName, secondSpans)
    }

    override fun onUserChanged(user: User) {
        val invite = invite
        // This refreshes when the user is the sender or the invited member. With invite null, both
        // clauses hold and it returns. With a message from user 5 and user.id 5, the first clause
        // is false and refresh runs.
        if ((invite == null || !MessageUtils.isFrom(invite, MemberType.USER, user.id)) &&
            invite?.member?.hasSameTypeAndId(MemberType.USER, user.id) != true) {
            return
        }
        refresh()
    }

    override fun onGroupChanged(group: Group) {
        val invite = invite
        if ((invite == null || !MessageUtils.isFrom(invite, MemberType.GROUP, group.id)) &&
            invite?.member?.hasSameTypeAndId(MemberType.GROUP, group.id) != true) {
            return
        }
        refresh()
    }

    private fun refresh() {
        // Before any bind, item is null and nothing is drawn.
        render(item ?: return)
    }

    companion object
}
