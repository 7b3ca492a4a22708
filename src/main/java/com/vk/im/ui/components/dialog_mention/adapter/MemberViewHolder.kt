/*
 * Binds one member row: the avatar, the formatted name and, for users, an @-nickname built from
 * their domain. bind() stores the member so the row's click handler can pass it to clickListener.
 * Clicks before the first bind do nothing.
 */
package com.vk.im.ui.components.dialog_mention.adapter

import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.ui.R
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.views.avatars.AvatarView

@UiThread
internal class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val avatarView: AvatarView
    private val nameView: TextView
    private val nicknameView: TextView

    private val formatter: PeerNameFormatter
    private var member: Member? = null

    var clickListener: OnItemClickListener? = null

    init {
        avatarView = itemView.findViewById<AvatarView>(R.id.avatar)
        nameView = itemView.findViewById<TextView>(R.id.name)
        nicknameView = itemView.findViewById<TextView>(R.id.nickname)
        formatter = PeerNameFormatter()
        itemView.setOnClickListener {
            val member = member
            if (member != null) {
                clickListener?.onItemClick(member)
            }
        }
    }

    fun bind(member: Member, profiles: ProfilesInfo) {
        this.member = member

        avatarView.showMemberWithProfiles(member, profiles)
        nameView.text = formatter.formatMemberInfo(member, profiles)

        val nickname: String
        when (member.type) {
            MemberType.USER -> {
                // A user missing from profiles gets an empty domain, so no nickname is shown.
                val user = profiles.users.getValue(member.id)
                val domain = user?.domainByName ?: ""
                // Example: an empty domain or "id123" gives no nickname, while "alice" shows as
                // "@alice". The whole domain must match "id" followed by digits to be hidden, so
                // "id12a" is still shown.
                nickname = if (domain.isEmpty() || domain.matches(Regex("id\\d+"))) {
                    // никнеймы вида id**** не показываем
                    ""
                } else {
                    '@'.toString() + domain
                }
            }
            else -> nickname = ""
        }
        nicknameView.text = nickname
    }

    companion object {
    }

    interface OnItemClickListener {

        fun onItemClick(member: Member)
    }

}
