/*
 * Shows the service line in a message list that reports a member removing the chat avatar, with
 * the actor's name styled by a bold span and a clickable span. `bind` stores the item, the message
 * and the item's listener, then `renderText` picks a name and sex from the item's profiles
 * according to the sender's member type and passes them to
 * `MemberEventFormatter.formatAvatarRemove`. `onUserChanged` and `onGroupChanged` redraw the text
 * only when the changed profile matches the message's sender. The click span reads the stored
 * message and listener at tap time, so it acts on whatever `bind` stored last.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.MsgChatAvatarRemove
import com.vk.im.engine.models.messages.MessageUtils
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

class ChatAvatarRemoveViewHolder(view: View) : BaseMsgHolder(view) {
    private val textView = view.findViewById<TextView>(ResourceIds.IdRes2.text)
    private val userNameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    /**
     * These three fields stay null until the first `bind`; the click span and the change handlers
     * return early while they are null.
     */
    private var avatarRemove: MsgChatAvatarRemove? = null
    private var item: MsgListItem? = null
    private var callback: AdapterListener? = null

    init {
        // Without `LinkMovementMethod` the TextView would not pass taps to the clickable span in
        // the formatted text.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The span objects are built once per holder and reused on every render, since the click span
     * reads the current fields rather than values captured at bind time.
     */
    private val spans = kotlin.collections.listOf<Any>(
            StyleSpan(Typeface.BOLD),
            object : NoUnderlineClickableSpan() {
                override fun onClick(view: View) {
                    val member = avatarRemove?.from ?: return
                    callback?.onMemberClick(member)
                }
            }
    )

    override fun bind(item: MsgListItem) {
        this.item = item
        this.avatarRemove = item.msg as MsgChatAvatarRemove
        this.callback = item.listener
        renderText(item)
    }

    private fun renderText(item: MsgListItem) {
        val msg = item.msg as MsgChatAvatarRemove
        val from = msg.from
        val name: String
        val sex: UserSex
        // The sender's type decides the source. For a user, the name is taken in the nominative
        // case and the sex comes from the profile, or `UNKNOWN` if the lookup returned null. A
        // group, or any other type, always gets `UNKNOWN`, and other types get the formatter's
        // ellipsis in place of a name.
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
        textView.text = textFormatter.formatAvatarRemove(name, sex, spans)
    }

    private fun rebind() {
        // Re-renders from the last bound item and does nothing before the first `bind`.
        val item = this.item ?: return
        renderText(item)
    }

    override fun onUserChanged(user: User) {
        val avatarRemove = this.avatarRemove ?: return
        // A changed profile triggers a redraw only when `isFromTypeAndId` accepts it for the
        // `USER` type. The same check with `GROUP` is used in `onGroupChanged`.
        if (MessageUtils.isFromTypeAndId(avatarRemove, MemberType.USER, user.id)) {
            rebind()
        }
    }

    override fun onGroupChanged(group: Group) {
        val avatarRemove = this.avatarRemove ?: return
        if (MessageUtils.isFromTypeAndId(avatarRemove, MemberType.GROUP, group.id)) {
            rebind()
        }
    }

    companion object
}
