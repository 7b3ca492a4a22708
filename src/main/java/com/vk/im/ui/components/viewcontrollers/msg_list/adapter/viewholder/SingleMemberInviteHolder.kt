/*
 * Renders an invite event in which only the inviter is named, as a TextView with that name bold
 * and clickable. bind stores the item, its MsgChatMemberInvite and the listener, and render
 * resolves the inviter from the item's profiles. It then calls formatSingleInvite with the name,
 * sex and spans, and profile updates re-render only for the inviter.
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

class SingleMemberInviteHolder(view: View) : BaseMsgHolder(view) {

    private val textView: TextView = view.findViewById(ResourceIds.IdRes2.text)
    private val nameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    /**
     * This is built once per holder. The click resolves invite.from at click time and is a no-op
     * before the first bind.
     */
    private val spans = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val inviter = invite?.from ?: return
            memberClickListener?.onMemberClick(inviter)
        }
    })

    // State
    private var item: MsgListItem? = null
    private var invite: MsgChatMemberInvite? = null
    private var memberClickListener: AdapterListener? = null

    init {
        // This lets the TextView deliver taps to the ClickableSpan.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: MsgListItem) {
        this.item = item
        // The cast throws ClassCastException if the bound message is not an invite.
        invite = item.msgItem.msg as MsgChatMemberInvite
        memberClickListener = item.listener

        render(item)
    }

    private fun render(item: MsgListItem) {
        val invite = item.msgItem.msg as MsgChatMemberInvite
        // These defaults are kept for a GROUP or other inviter type. Sex is read only from a USER
        // found in profiles and otherwise stays UNKNOWN.
        var inviterName = ""
        var inviterSex = UserSex.UNKNOWN
        val inviter = invite.from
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

        textView.text = textFormatter.formatSingleInvite(inviterName, inviterSex, spans)
    }

    override fun onUserChanged(user: User) {
        // Only the inviter affects the text, so the invited member is not checked. A null invite
        // or another sender returns early.
        invite?.takeIf { MessageUtils.isFrom(it, MemberType.USER, user.id) } ?: return
        refresh()
    }

    override fun onGroupChanged(group: Group) {
        invite?.takeIf { MessageUtils.isFrom(it, MemberType.GROUP, group.id) } ?: return
        refresh()
    }

    private fun refresh() {
        // This does nothing until bind has stored an item.
        render(item ?: return)
    }

    companion object
}
