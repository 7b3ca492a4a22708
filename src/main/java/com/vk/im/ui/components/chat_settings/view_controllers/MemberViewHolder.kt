/*
 * Shows one chat member row in chat settings: avatar, online badge, name, a subtitle naming who
 * invited the member, and a kick button. The click listeners are set once in init and read the
 * member and callbacks fields. They therefore act on whatever bind last stored. Before the first
 * bind, callbacks is null and clicks do nothing. bind requires dialog.chatSettings to be non-null.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.R
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.views.avatars.AvatarView
import com.vk.im.ui.views.setOnlineOverlay

@UiThread
class MemberViewHolder(v: View) : VhBase(v) {

    companion object

    private val context = v.context
    private val avatarView = v.findViewById<AvatarView>(R.id.avatar)
    private val onlineView = v.findViewById<ImageView>(R.id.online)
    private val titleView = v.findViewById<TextView>(R.id.title)
    private val subtitleView = v.findViewById<TextView>(R.id.subtitle)
    private val kickView = v.findViewById<View>(R.id.kick)
    private val peerNameFormatter = PeerNameFormatter()

    /**
     * Held from the latest bind so that the click listeners created in init reach the current
     * row's callbacks.
     */
    private var callbacks: ChatSettingsCallbacks? = null
    private var member = DialogMember()
    private var profiles = ProfilesInfo()

    init {
        v.setOnClickListener {
            callbacks?.onMemberClick(member)
        }
        kickView.setOnClickListener {
            callbacks?.onMemberRemove(member)
        }
    }

    /**
     * Stores the row data for the click listeners, then fills every view from the item and
     * profiles.
     */
    fun bind(dialog: Dialog, item: DialogMember, profiles: ProfilesInfo, callbacks: ChatSettingsCallbacks) {
        this.member = item
        this.profiles = profiles
        this.callbacks = callbacks
        // Throws NullPointerException when the dialog carries no chat settings.
        val settings = dialog.chatSettings!!

        avatarView.showMemberWithProfiles(item.member, profiles)
        val member = item.member
        // Only user members get an online state looked up by id; members of other types get the
        // badge cleared with null.
        if (onlineView != null && member != null && profiles != null && member.hasType(MemberType.USER)) {
            onlineView.setOnlineOverlay(profiles.users.getValue(member.id))
        } else {
            onlineView.setOnlineOverlay(null)
        }
        titleView.text = peerNameFormatter.formatMemberInfo(item.member, profiles)

        // Owner rows show a fixed label. Other rows pick one of four grammatical-gender templates
        // from the member's and inviter's sex. For example, a female member invited by a male uses
        // the female_by_male string.
        subtitleView.text =
                when {
                    settings.isOwner(item) -> context.getString(R.string.vkim_chat_settings_members_owner)
                    else -> {
                        val memberSex = item.member.getSex(profiles)
                        val invitedBySex = item.invitedBy.getSex(profiles)
                        // Only FEMALE is matched explicitly, so UNKNOWN sex for either person
                        // falls into the male wording.
                        val mask =
                                when (memberSex) {
                                    UserSex.FEMALE ->
                                        when (invitedBySex) {
                                            UserSex.FEMALE -> R.string.vkim_chat_settings_members_invite_female_by_female
                                            else -> R.string.vkim_chat_settings_members_invite_female_by_male
                                        }
                                    else ->
                                        when (invitedBySex) {
                                            UserSex.FEMALE -> R.string.vkim_chat_settings_members_invite_male_by_female
                                            else -> R.string.vkim_chat_settings_members_invite_male_by_male
                                        }
                                }
                        // The inviter's name in nominative case fills the template's format
                        // argument.
                        val name = peerNameFormatter.formatMemberInfoWithCase(item.invitedBy, profiles, UserNameCase.NOM)
                        context.getString(mask, name)
                    }
                }
        // GONE rather than INVISIBLE, so the row gives up the button's space when kicking is not
        // allowed.
        kickView.visibility =
                if (item.canKick)
                    View.VISIBLE
                else
                    View.GONE
    }

    /**
     * Non-user members, and users whose lookup returns null, fall back to UserSex.UNKNOWN.
     */
    private fun Member.getSex(profiles: ProfilesInfo) =
            when (type) {
                MemberType.USER -> profiles.users.getValue(id)?.sex
                else -> null
            } ?: UserSex.UNKNOWN
}
