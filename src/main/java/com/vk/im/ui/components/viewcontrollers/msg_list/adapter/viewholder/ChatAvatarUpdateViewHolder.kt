/*
 * Shows the service line in a message list that reports a member setting a new chat avatar. The
 * line has the actor's name, styled by a bold span and a clickable span, and a circular image of
 * the new avatar. `bind` stores the item, the message and the listener, renders the text, then
 * loads the avatar and hides the image when the avatar is empty. `renderText` resolves the
 * sender's name and sex from the item's profiles by member type and passes them to
 * `MemberEventFormatter.format`. Profile changes for the sender go through `rebind`, which redraws
 * only the text. The image keeps whatever the last `bind` loaded.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.MsgChatAvatarUpdate
import com.vk.im.engine.models.messages.MessageUtils
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.spans.NoUnderlineClickableSpan
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListItem
import com.vk.im.ui.drawables.CircleDrawable
import com.vk.im.ui.formatters.MemberEventFormatter
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.views.FrescoImageView

class ChatAvatarUpdateViewHolder(view: View) : BaseMsgHolder(view) {
    private val context = view.context
    private var textView = view.findViewById<TextView>(ResourceIds.IdRes2.text)
    private var imageView = view.findViewById<FrescoImageView>(ResourceIds.IdRes2.image)
    private val userNameFormatter = PeerNameFormatter()
    private val textFormatter = MemberEventFormatter(view.context)
    private var avatarUpdate: MsgChatAvatarUpdate? = null
    private var item: MsgListItem? = null
    private var callback: AdapterListener? = null

    init {
        textView.movementMethod = LinkMovementMethod.getInstance()

        // The image is set to circular once here, with a filled circle in the placeholder colour,
        // so each `bind` only has to set the remote image and its visibility.
        imageView.setIsCircle(true)
        val color = ContextCompat.getColor(context, ResourceIds.Color.vkim_msg_part_placeholder)
        imageView.setPlaceholder(CircleDrawable(color))
    }

    /**
     * The span objects are created once per holder. The click handler reads `avatarUpdate` and
     * `callback` when tapped, so it follows the most recent `bind` and does nothing before one.
     */
    private val spans = kotlin.collections.listOf<Any>(
            StyleSpan(Typeface.BOLD),
            object : NoUnderlineClickableSpan() {
                override fun onClick(view: View) {
                    val member = avatarUpdate?.from ?: return
                    callback?.onMemberClick(member)
                }
            }
    )

    override fun bind(item: MsgListItem) {
        this.item = item
        this.avatarUpdate = item.msg as MsgChatAvatarUpdate
        this.callback = item.listener
        renderText(item)
        // The image is set from the message on every `bind`, so a recycled holder never keeps the
        // previous row's avatar.
        val avatarUpdate = item.msg as MsgChatAvatarUpdate
        imageView.setRemoteImage(avatarUpdate.avatar)
        // An empty avatar uses `GONE`, not `INVISIBLE`, so the row takes no space for an image
        // that is not there.
        imageView.visibility = if (avatarUpdate.avatar.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun renderText(item: MsgListItem) {
        val msg = item.msg as MsgChatAvatarUpdate
        val from = msg.from
        val name: String
        val sex: UserSex
        // The choice is by sender type. A user gets a nominative name and the profile's sex, or
        // `UNKNOWN` if the lookup returned null. A group gets its formatted name, and any other
        // type gets an ellipsis; both of these use `UNKNOWN` sex.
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
        // Unlike the avatar-remove holder, this one calls the formatter's general `format` with
        // the same name, sex and spans.
        textView.text = textFormatter.format(name, sex, spans)
    }

    private fun rebind() {
        // Returns if nothing has been bound yet. Only the text is redone, not the image.
        val item = this.item ?: return
        renderText(item)
    }

    override fun onUserChanged(user: User) {
        val avatarUpdate = this.avatarUpdate ?: return
        // The redraw is limited to profile changes that `isFromTypeAndId` matches against the
        // message for the `USER` type. Other users' updates leave this row untouched.
        if (MessageUtils.isFromTypeAndId(avatarUpdate, MemberType.USER, user.id)) {
            rebind()
        }
    }

    override fun onGroupChanged(group: Group) {
        val avatarUpdate = this.avatarUpdate ?: return
        if (MessageUtils.isFromTypeAndId(avatarUpdate, MemberType.GROUP, group.id)) {
            rebind()
        }
    }

    companion object
}
