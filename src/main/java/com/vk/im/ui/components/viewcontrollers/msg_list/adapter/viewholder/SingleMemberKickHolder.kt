/*
 * Renders a kick event in which only the kicker is named, as a TextView with that name bold and
 * clickable. bind keeps the item, its MsgChatMemberKick and the listener, and render resolves the
 * sender from the item's profiles. It passes the name, sex and spans to formatSingleKick, and user
 * or group updates re-render only when they concern the sender.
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
import com.vk.im.engine.models.messages.MsgChatMemberKick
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

class SingleMemberKickHolder(view: View) : BaseMsgHolder(view) {

    private val textView: TextView = view.findViewById(ResourceIds.IdRes2.text)
    private val nameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    /**
     * This is shared across binds. On click, the current kick's sender is passed to the listener,
     * or nothing happens if no kick is bound.
     */
    private val spans = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val kicker = kick?.from ?: return
            memberClickListener?.onMemberClick(kicker)
        }
    })

    // State
    private var item: MsgListItem? = null
    private var kick: MsgChatMemberKick? = null
    private var memberClickListener: AdapterListener? = null

    init {
        // This is required for ClickableSpan taps to be dispatched.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: MsgListItem) {
        this.item = item
        // Any other message type makes this cast throw.
        kick = item.msgItem.msg as MsgChatMemberKick
        memberClickListener = item.listener

        render(item)
    }

    private fun render(item: MsgListItem) {
        val kick = item.msgItem.msg as MsgChatMemberKick
        // Sex can change from UNKNOWN only for a USER sender present in profiles, and the name
        // uses the NOM case.
        var kickerName = ""
        var kickerSex = UserSex.UNKNOWN
        val inviter = kick.from
        when (inviter.type) {
            MemberType.USER -> {
                val user = item.profiles.users[inviter.id]
                kickerName = nameFormatter.formatUser(user, UserNameCase.NOM)
                kickerSex = user?.sex ?: UserSex.UNKNOWN
            }
            MemberType.GROUP -> {
                val group = item.profiles.groups[inviter.id]
                kickerName = nameFormatter.formatGroup(group)
            }
            else -> {
                kickerName = nameFormatter.defaultEllipsis()
            }
        }

        textView.text = textFormatter.formatSingleKick(kickerName, kickerSex, spans)
    }

    override fun onUserChanged(user: User) {
        // This returns unless a kick is bound and the changed user sent it. The kicked member is
        // not checked since it is not shown.
        kick?.takeIf { MessageUtils.isFrom(it, MemberType.USER, user.id) } ?: return
        refresh()
    }

    override fun onGroupChanged(group: Group) {
        kick?.takeIf { MessageUtils.isFrom(it, MemberType.GROUP, group.id) } ?: return
        refresh()
    }

    private fun refresh() {
        // Rendering is skipped when no item has been bound.
        render(item ?: return)
    }

    companion object
}
