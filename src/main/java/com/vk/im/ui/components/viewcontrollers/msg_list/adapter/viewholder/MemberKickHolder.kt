/*
 * Renders a chat event in which one member removed another, as one TextView whose two names are
 * bold and clickable. bind keeps the item, its MsgChatMemberKick and the listener, and render
 * resolves kicker and kicked from the item's profiles. It then calls formatKick with both names,
 * the kicker's sex and the two span lists. Profile updates re-render from the stored item only
 * when they concern one of the two parties.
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

class MemberKickHolder(view: View) : BaseMsgHolder(view) {

    private val textView: TextView = view.findViewById(ResourceIds.IdRes2.text)
    private val nameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    /**
     * These spans go on the kicker's name and are built once and shared by every bind. The handler
     * reads kick when clicked and returns silently if nothing is bound.
     */
    private val firstSpans = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val kicker = kick?.from ?: return
            memberClickListener?.onMemberClick(kicker)
        }
    })
    /**
     * These spans go on the kicked member's name, which is resolved from kick.member at click
     * time.
     */
    private val secondSpans = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val kicked = kick?.member ?: return
            memberClickListener?.onMemberClick(kicked)
        }
    })

    // State
    private var item: MsgListItem? = null
    private var kick: MsgChatMemberKick? = null
    private var memberClickListener: AdapterListener? = null

    init {
        // This is needed for the ClickableSpans in the text to react to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: MsgListItem) {
        this.item = item
        // The cast throws for any message that is not a MsgChatMemberKick, and render repeats the
        // cast on the same message.
        kick = item.msgItem.msg as MsgChatMemberKick
        memberClickListener = item.listener

        render(item)
    }

    private fun render(item: MsgListItem) {
        val kick = item.msgItem.msg as MsgChatMemberKick
        val kicker = kick.from
        val kicked = kick.member

        var kickerName = ""
        // Sex stays UNKNOWN unless the kicker is a USER found in profiles. It is passed to
        // formatKick along with the NOM-case name.
        var kickerSex = UserSex.UNKNOWN
        var kickedName = ""

        when (kicker.type) {
            MemberType.USER -> {
                val user = item.profiles.users[kicker.id]
                kickerName = nameFormatter.formatUser(user, UserNameCase.NOM)
                kickerSex = user?.sex ?: UserSex.UNKNOWN
            }
            MemberType.GROUP -> {
                val group = item.profiles.groups[kicker.id]
                kickerName = nameFormatter.formatGroup(group)
            }
            else -> {
                kickerName = nameFormatter.defaultEllipsis()
            }
        }

        when (kicked.type) {
            MemberType.USER -> {
                val user = item.profiles.users[kicked.id]
                // The kicked member's name uses the ACC case, and no sex is derived for them.
                kickedName = nameFormatter.formatUser(user, UserNameCase.ACC)
            }
            MemberType.GROUP -> {
                val group = item.profiles.groups[kicked.id]
                kickedName = nameFormatter.formatGroup(group)
            }
            else -> {
                kickedName = nameFormatter.defaultEllipsis()
            }
        }

        textView.text = textFormatter.formatKick(kickerName, kickerSex, firstSpans, kickedName, secondSpans)
    }

    override fun onUserChanged(user: User) {
        val kick = kick
        // This continues only if a kick exists and the user is its sender or its member. A user
        // matching neither returns without redrawing.
        if ((kick == null || !MessageUtils.isFrom(kick, MemberType.USER, user.id)) &&
            kick?.member?.hasSameTypeAndId(MemberType.USER, user.id) != true) {
            return
        }
        refresh()
    }

    override fun onGroupChanged(group: Group) {
        val kick = kick
        if ((kick == null || !MessageUtils.isFrom(kick, MemberType.GROUP, group.id)) &&
            kick?.member?.hasSameTypeAndId(MemberType.GROUP, group.id) != true) {
            return
        }
        refresh()
    }

    private fun refresh() {
        // This returns without drawing when called before bind.
        render(item ?: return)
    }

    companion object
}
