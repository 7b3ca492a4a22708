/*
 * Renders a chat title change as one line in the message list, naming the sender and the new
 * title. bind stores the item, its MsgChatTitleUpdate and its listener, then renderTitle looks the
 * sender up in item.contacts, builds the text with MemberEventFormatter and passes it through
 * EmojiManager before display. Later user or group changes re-render the line only when they
 * concern the sender. Tapping the name reports the sender bound at tap time to the listener.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.vk.emoji.EmojiManager
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.MessageUtils
import com.vk.im.engine.models.messages.MsgChatTitleUpdate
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

class ChatTitleUpdateHolder(view: View) : BaseMsgHolder(view) {
    private val textView = view.findViewById<TextView>(R.id.text)
    private val nameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    private val emojiProcessor = EmojiManager.getInstance(view.context)
    /**
     * Handed to the formatter together with the name: a bold style and a click target. The click
     * reads currentUpdate when tapped, so after a rebind it reports the newly bound sender. It
     * does nothing before the first bind or when no listener is set.
     */
    private val clickableSpans: List<Any> = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val member = currentUpdate?.from
            if (member != null) {
                listener?.onMemberClick(member)
            }
        }
    })
    /**
     * Bold only, with no click target; passed alongside the chat title.
     */
    private val plainSpans: List<Any> = listOf(StyleSpan(Typeface.BOLD))
    private var currentUpdate: MsgChatTitleUpdate? = null
    private var listener: AdapterListener? = null
    private var item: MsgListItem? = null

    init {
        // Clickable spans receive taps only when the TextView uses LinkMovementMethod.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: MsgListItem) {
        this.item = item
        // Unchecked cast: an item whose msg is another type throws ClassCastException here.
        currentUpdate = item.msg as MsgChatTitleUpdate
        listener = item.listener
        renderTitle(item)
    }

    private fun renderTitle(item: MsgListItem) {
        val updateMsg = item.msg as MsgChatTitleUpdate
        val from = updateMsg.from

        val name: String
        // Stays UNKNOWN for groups, for other member types and for users missing from contacts.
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

        val text = textFormatter.formatTitleUpdate(name, sex, clickableSpans, updateMsg.chatTitle, plainSpans)
        textView.text = emojiProcessor.replaceEmoji(text)
    }

    private fun rebind() {
        // Re-renders from the stored item, so the line reflects item.contacts as it is now; does
        // nothing before the first bind.
        item?.let { renderTitle(it) }
    }

    override fun onUserChanged(user: User) {
        val update = currentUpdate ?: return
        // Example: for a title change sent by user 5, a change to user 7 is ignored, while a
        // change to user 5 redraws the line.
        if (MessageUtils.isFrom(update, MemberType.USER, user.id)) {
            rebind()
        }
    }

    override fun onGroupChanged(group: Group) {
        val update = currentUpdate ?: return
        if (MessageUtils.isFrom(update, MemberType.GROUP, group.id)) {
            rebind()
        }
    }

    companion object
}
