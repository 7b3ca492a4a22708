/*
 * Renders a pin event as one line naming the member who sent it. bind records the MsgPin, the
 * listener and the item, then renderTitle picks a name by member type from item.contacts and sets
 * the result of formatPin directly on the TextView. Contact updates trigger a redraw only for the
 * sender's own user or group. The clickable name reports whichever pin is bound when it is tapped.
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
import com.vk.im.engine.models.messages.MsgPin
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

class PinHolder(view: View) : BaseMsgHolder(view) {
    private val textView = view.findViewById<TextView>(R.id.text)
    private val nameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    /**
     * Bold style and click target passed with the name. The click uses the pin field at tap time,
     * so a recycled holder reports its current sender. It does nothing while pin or listener is
     * null.
     */
    private val clickableSpans: List<Any> = listOf(StyleSpan(Typeface.BOLD), object : NoUnderlineClickableSpan() {
        override fun onClick(widget: View) {
            val member = pin?.from
            if (member != null) {
                listener?.onMemberClick(member)
            }
        }
    })
    private var pin: MsgPin? = null
    private var listener: AdapterListener? = null
    private var item: MsgListItem? = null

    init {
        // Makes the clickable span respond to touches.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: MsgListItem) {
        this.item = item
        // Unchecked cast: a non-MsgPin message throws ClassCastException.
        pin = item.msg as MsgPin
        listener = item.listener
        renderTitle(item)
    }

    private fun renderTitle(item: MsgListItem) {
        val updateMsg = item.msg as MsgPin
        val from = updateMsg.from

        val name: String
        // A group sender, an unknown member type or a user missing from contacts leaves this
        // UNKNOWN.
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

        textView.text = textFormatter.formatPin(name, sex, clickableSpans)
    }

    private fun rebind() {
        // No effect before the first bind; afterwards redraws from the stored item and its current
        // contacts.
        item?.let { renderTitle(it) }
    }

    override fun onUserChanged(user: User) {
        val currentPin = pin ?: return
        if (MessageUtils.isFrom(currentPin, MemberType.USER, user.id)) {
            rebind()
        }
    }

    override fun onGroupChanged(group: Group) {
        val currentPin = pin ?: return
        // For example, a pin sent by group 3 is redrawn for a change to group 3 but not for a
        // change to group 4.
        if (MessageUtils.isFrom(currentPin, MemberType.GROUP, group.id)) {
            rebind()
        }
    }

    companion object
}
