/*
 * Renders the header of a forwarded message (the sender's avatar, a formatted sender name and the
 * forward time) and reports a click on the whole block as a click on that sender. createFor
 * inflates the view once, and createView hands it back unchanged. bind stores the arguments and
 * fills the three views. The onUserUpdated, onEmailUpdated and onGroupUpdated hooks reuse those
 * stored arguments to redraw the avatar and title when the sender's profile changes. bind must be
 * given a non-null fwdMsg, which every method here asserts.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.formatters.MsgFwdTimeFormatter
import com.vk.im.ui.views.avatars.AvatarView

class FwdMsgPart private constructor(private val rootView: View) : EntryRenderer() {
    companion object {
        fun createFor(parent: ViewGroup): FwdMsgPart {
            val inflater = LayoutInflater.from(parent.context)
            // Inflated against parent for its layout params but not attached, so the caller
            // decides where the view is added.
            val view = inflater.inflate(R.layout.vkim_msg_part_fwd_msg, parent, false)
            return FwdMsgPart(view)
        }
    }

    private val avatarView = rootView.findViewById<AvatarView>(R.id.avatar)
    private val titleView = rootView.findViewById<TextView>(R.id.title)
    private val subtitleView = rootView.findViewById<TextView>(R.id.subtitle)

    private val titleFormatter = PeerNameFormatter()
    /**
     * Reused across binds, and bindTitle clears it with setLength(0) before formatting, so a
     * previous sender's name is never appended to.
     */
    private val titleBuilder = StringBuilder()

    private val subtitleFormatter = MsgFwdTimeFormatter(rootView.context)
    private val subtitleBuilder = StringBuilder()

    private var bindArgs: MsgPartBindArgs? = null
    private var member: Member? = null
    private var listener: AdapterListener? = null

    init {
        // Set once, but member and listener are read at click time, so each bind retargets the
        // click. Before the first bind, a click does nothing.
        rootView.setClickListener {
            member?.let { listener?.onMemberClick(it) }
        }
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View = rootView

    override fun bind(bindArgs: MsgPartBindArgs) {
        this.bindArgs = bindArgs
        listener = bindArgs.listener
        member = bindArgs.fwdMsg!!.from

        bindAvatar(bindArgs)
        bindTitle(bindArgs)

        val fwdMsg = bindArgs.fwdMsg!!
        subtitleBuilder.setLength(0)
        subtitleFormatter.formatTo(fwdMsg.time, subtitleBuilder)
        subtitleView.text = subtitleBuilder
    }

    private fun bindAvatar(bindArgs: MsgPartBindArgs) {
        avatarView.showMember(bindArgs.fwdMsg!!.from, bindArgs.profiles)
    }

    private fun bindTitle(bindArgs: MsgPartBindArgs) {
        titleBuilder.setLength(0)
        titleFormatter.appendMember(bindArgs.fwdMsg!!.from, bindArgs.profiles, titleBuilder)
        titleView.text = titleBuilder
    }

    override fun onUserUpdated(user: User) {
        val bindArgs = bindArgs ?: return
        // Redraws only when the forwarded sender matches MemberType.USER and this user's id. The
        // time subtitle is left alone because it depends only on the message.
        if (!bindArgs.fwdMsg!!.from.hasSameTypeAndId(MemberType.USER, user.id)) return
        bindAvatar(bindArgs)
        bindTitle(bindArgs)
    }

    override fun onEmailUpdated(email: Email) {
        val bindArgs = bindArgs ?: return
        if (!bindArgs.fwdMsg!!.from.hasSameTypeAndId(MemberType.EMAIL, email.id)) return
        bindAvatar(bindArgs)
        bindTitle(bindArgs)
    }

    override fun onGroupUpdated(group: Group) {
        val bindArgs = bindArgs ?: return
        if (!bindArgs.fwdMsg!!.from.hasSameTypeAndId(MemberType.GROUP, group.id)) return
        bindAvatar(bindArgs)
        bindTitle(bindArgs)
    }
}
