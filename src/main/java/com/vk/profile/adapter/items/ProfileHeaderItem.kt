/*
 * Puts the group profile header at the top of the profile list, choosing a standard or wide head
 * view by variant. On each bind it fills the head from an ExtendedUserProfile: badge label, name
 * with an optional verification badge, the about line, buttons, cover banner and avatar or
 * placeholder. The binder hook runs on each newly created head view before it is first bound. The
 * buttons listener is shared by every head this item creates.
 */
package com.vk.profile.adapter.items

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.vk.common.utils.VerifyInfoHelper
import com.vk.core.util.ContextUtils
import com.vk.emoji.EmojiManager
import com.vk.extensions.whenLaidOut
import com.vk.profile.head.GroupProfileHead
import com.vk.profile.head.GroupWideProfileHead
import com.vk.profile.head.ProfileHeadView
import sova.api.ExtendedUserProfile
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.ViewUtils

class ProfileHeaderItem(
        val profile: ExtendedUserProfile,
        private val variant: Int,
        private val buttonsClick: View.OnClickListener
) : ProfileItem() {

    /**
     * Optional hook, called in createViewHolder with the new head view, before any bind.
     */
    var binder: ((ProfileHeadView) -> Unit)? = null

    override fun createViewHolder(parent: ViewGroup): BaseHolder<ProfileHeaderItem> {
        val context = parent.context
        val profileHead: ProfileHeadView = if (variant == 0) GroupProfileHead(context) else GroupWideProfileHead(context)
        profileHead.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        binder?.invoke(profileHead)
        return ProfileHeaderViewHolder(profileHead, context, profileHead)
    }

    /**
     * Variant 0 gives type 23 and any other variant gives 24, so the two head layouts never share
     * a holder.
     */
    override val viewType = if (variant == 0) 23 else 24

    inner class ProfileHeaderViewHolder(
            private val profileHead: ProfileHeadView,
            private val context: Context,
            itemView: View
    ) : BaseHolder<ProfileHeaderItem>(itemView) {
        override fun bind(item: ProfileHeaderItem) {
            val partialProfile = item.profile
            // The label is shown with a drawable span when the profile is blocked, and hidden
            // otherwise.
            val isDeactivated = partialProfile.isBlocked
            if (isDeactivated) {
                profileHead.label?.visibility = View.VISIBLE
                profileHead.label?.text = ContextUtils.getDrawableSpan(context, R.drawable.vk_pay_badge_14)
            } else {
                profileHead.label?.visibility = View.GONE
            }


            profileHead.applyPlaceholderAndScrims()
            val userName: CharSequence = EmojiManager.getInstance(context).replaceEmoji(partialProfile.user.fullName)
            if (partialProfile.user.verifyInfo.isNotable) {
                profileHead.setNameWithBadge(userName, VerifyInfoHelper.getBadge(partialProfile.user.verifyInfo, context))
            } else {
                profileHead.profileName.text = userName
            }
            // Null or empty text after emoji replacement hides the line rather than leaving an
            // empty gap.
            val emoji: CharSequence? = EmojiManager.getInstance(context).replaceEmoji(partialProfile.about)
            if (emoji.isNullOrEmpty())
                profileHead.lastSeen.visibility = View.GONE
            else {
                profileHead.lastSeen.visibility = View.VISIBLE
                profileHead.lastSeen.text = emoji
            }
            profileHead.lastSeen.isSelected = true

            profileHead.updateButtonVisibility(partialProfile)
            profileHead.setButtonsClick(buttonsClick)
            // The cover is shown only for partially loaded profiles; the banner is loaded only if
            // such a profile is also not deactivated.
            ViewUtils.setVisibility(profileHead.groupCover, if (partialProfile.isPartiallyLoaded) View.VISIBLE else View.GONE)
            if (!partialProfile.isDeactivated && partialProfile.isPartiallyLoaded) {
                // The banner size is picked from the cover's measured width
                profileHead.groupCover?.let {
                    // Deferred until layout, because measuredWidth is only known then; a cover
                    // 1080 px wide gets the banner image picked for width 1080.
                    it.whenLaidOut {
                        val link = partialProfile.banner.getImageByWidth(it.measuredWidth)
                        val url = link.url
                        profileHead.groupCover.load(url)
                    }
                }
            }

            // Deactivated profiles get no buttons and a banned placeholder instead of a photo.
            // Others show their photo, or a default placeholder when they have none.
            if (partialProfile.isDeactivated) {
                profileHead.hideButtonsAndAlignName()
                profileHead.bannedAvatarPlaceholder().show()
            } else {
                if (partialProfile.hasPhoto) {
                    profileHead.applyPlaceholderAndScrims()
                    profileHead.profilePhoto.load(partialProfile.user.photo)
                } else {
                    profileHead.defaultAvatarPlaceholder().show()
                }
            }
        }
    }

}
