/*
 * Renders a join-by-link event as one line naming its sender. bind keeps the MsgJoinByLink, its
 * listener and the item, and renderTitle resolves the sender's name and sex from item.contacts.
 * The text from formatJoinByLink is set directly, with no emoji replacement. User or group changes
 * redraw the line only when they match the sender, and a tap on the name forwards the sender to
 * the listener.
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
import com.vk.im.engine.models.messages.MsgJoinByLink
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.R
import com.vk.im.ui.spans.NoUnderlineClickableSpan
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListItem
import com.vk.im.ui.formatters.MemberEventFormatter
import com.vk.im.ui.formatters.PeerNameFormatter

class JoinByLinkHolder(view: View) : BaseMsgHolder(view) {
    private val textView = view.findViewById<TextView>(R.id.text)
    private val nameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    /**
     * Bold plus a click target, given to the formatter with the name. The click reads joinLink at
     * tap time and is a no-op before bind or without a listener.
     */
    private val clickableSpans: List<Any> = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val member = joinLink?.from
            if (member != null) {
                listener?.onMemberClick(member)
            }
        }
    })
    private var joinLink: MsgJoinByLink? = null
    private var listener: AdapterListener? = null
    private var item: MsgListItem? = null

    init {
        // Without LinkMovementMethod the clickable span would never get taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: MsgListItem) {
        this.item = item
        // Throws ClassCastException if the item carries any other message type.
        joinLink = item.msg as MsgJoinByLink
        listener = item.listener
        renderTitle(item)
    }

    private fun renderTitle(item: MsgListItem) {
        val updateMsg = item.msg as MsgJoinByLink
        val from = updateMsg.from

        val name: String
        // Only a resolved user changes this value. Groups, unknown member types and users absent
        // from contacts keep UNKNOWN.
        var sex = UserSex.UNKNOWN
        when (from.type) {
            MemberType.USER -> {
                val user = item.contacts.users[from.id]
                name = nameFormatter.formatUser(user, UserNameCase.NOM)
                sex = user?.sex ?: UserSex.UNKNOWN
            }
            MemberType.GROUP -> {
                val group = item.contacts.groups[from.id]
                name = nameFormatter.formatGroup(group)
            }
            else -> name = nameFormatter.defaultEllipsis()
        }

        textView.text = textFormatter.formatJoinByLink(name, sex, clickableSpans)
    }

    private fun rebind() {
        // Uses the stored item, so a redraw picks up the current contents of item.contacts.
        item?.let { renderTitle(it) }
    }

    override fun onUserChanged(user: User) {
        val link = joinLink ?: return
        // Skips the redraw unless the changed user sent this message, for example user 7 changing
        // while user 5 sent it.
        if (MessageUtils.isFrom(link, MemberType.USER, user.id)) {
            rebind()
        }
    }

    override fun onGroupChanged(group: Group) {
        val link = joinLink ?: return
        if (MessageUtils.isFrom(link, MemberType.GROUP, group.id)) {
            rebind()
        }
    }

    companion object
}
