/*
 * Shows the service line in a message list that reports a member creating the chat. It names the
 * creator with a bold, clickable span and shows the chat title in bold. `bind` stores the item,
 * the message and the listener, then `renderText` resolves the creator's name and sex from the
 * item's profiles by member type. It formats the line with `formatChatCreate` and runs the result
 * through the emoji manager. `onUserChanged` and `onGroupChanged` re-render only when the changed
 * profile matches the creator. The click span reads the stored message and listener when tapped.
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
import com.vk.im.engine.models.messages.MsgChatCreate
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

class ChatCreateViewHolder(view: View) : BaseMsgHolder(view) {
    private val textView = view.findViewById<TextView>(ResourceIds.IdRes2.text)
    private val userNameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    private var emojiProcessor = EmojiManager.getInstance(view.context)
    private var chatCreate: MsgChatCreate? = null
    private var item: MsgListItem? = null
    private var callback: AdapterListener? = null

    init {
        // Taps reach the clickable span on the creator's name only because of this movement
        // method.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * These spans apply to the creator's name. The click handler reads `chatCreate` and `callback`
     * at tap time and returns if nothing has been bound yet.
     */
    private val spans = kotlin.collections.listOf<Any>(
            StyleSpan(Typeface.BOLD),
            object : NoUnderlineClickableSpan() {
                override fun onClick(view: View) {
                    val member = chatCreate?.from ?: return
                    callback?.onMemberClick(member)
                }
            }
    )

    // Own span instance for the chat title, apart from the one used for the member name
    private val boldSpans = kotlin.collections.listOf<Any>(StyleSpan(Typeface.BOLD))

    override fun bind(item: MsgListItem) {
        this.item = item
        this.chatCreate = item.msg as MsgChatCreate
        this.callback = item.listener
        renderText(item)
    }

    private fun renderText(item: MsgListItem) {
        val msg = item.msg as MsgChatCreate
        val from = msg.from
        val name: String
        val sex: UserSex
        // A user gives a nominative name and its sex, or `UNKNOWN` if the profile lookup returned
        // null. A group gives its formatted name. Any other type gives the ellipsis placeholder.
        // Both of the last two cases use `UNKNOWN` sex.
        when (from.type) {
            MemberType.USER -> {
                val profile = item.profiles.users.get(from.id)
                name = userNameFormatter.formatUser(profile, UserNameCase.NOM)
                sex = profile?.sex ?: UserSex.UNKNOWN
            }
            MemberType.GROUP -> {
                val profile = item.profiles.groups.get(from.id)
                name = userNameFormatter.formatGroup(profile)
                sex = UserSex.UNKNOWN
            }
            else -> {
                name = userNameFormatter.defaultEllipsis()
                sex = UserSex.UNKNOWN
            }
        }
        // Emoji replacement runs on the whole formatted text, after the spans are applied, so the
        // chat title is covered as well as the name.
        textView.text = emojiProcessor.replaceEmoji(textFormatter.formatChatCreate(name, sex, spans, msg.chatTitle, boldSpans))
    }

    private fun rebind() {
        // Reuses the last bound item and returns if there is none.
        val item = this.item ?: return
        renderText(item)
    }

    override fun onUserChanged(user: User) {
        val chatCreate = this.chatCreate ?: return
        // The line is redrawn only when `isFromTypeAndId` accepts this user's id for the `USER`
        // type.
        if (MessageUtils.isFromTypeAndId(chatCreate, MemberType.USER, user.id)) {
            rebind()
        }
    }

    override fun onGroupChanged(group: Group) {
        val chatCreate = this.chatCreate ?: return
        if (MessageUtils.isFromTypeAndId(chatCreate, MemberType.GROUP, group.id)) {
            rebind()
        }
    }

    companion object
}
