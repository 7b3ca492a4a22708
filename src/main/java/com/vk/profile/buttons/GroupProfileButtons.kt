/*
 * Sets the visibility, label and tag of the three header buttons for a group profile from its
 * canPost, memberStatus, type and accessType. btn1 gets the message label when posting is allowed
 * and is hidden otherwise. btn2 carries a join label, and btn3 shows the membership state followed
 * by an arrow icon. Only the values a branch names are written: btnWrap and btn1 are never made
 * VISIBLE here, and a memberStatus outside 0, 1, 2, 4 and 5 leaves btn2 and btn3 as they were.
 */
package com.vk.profile.buttons

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import com.vk.profile.head.ProfileHeadView
import sova.x.R
import sova.x.TimeUtils
import sova.api.ExtendedUserProfile

class GroupProfileButtons(host: ProfileHeadView): ProfileButtonsBase(host) {

    /**
     * Group drawables handed out through the base class's abstract placeholder getters.
     */
    private val bigPlaceholderRes = R.drawable.no_group_photo_big

    private val smallPlaceholderRes = R.drawable.no_group_photo_small

    private val avatarPlaceholderRes = R.drawable.placeholder_group_128

    override fun getBigPlaceholderRes() = bigPlaceholderRes

    override fun getSmallPlaceholderRes() = smallPlaceholderRes

    override fun getAvatarPlaceholderRes() = avatarPlaceholderRes

    override fun bindProfile(profile: ExtendedUserProfile) {
        // With memberStatus 5 and no posting right, the whole button row is hidden. The early
        // return leaves btn2 and btn3 untouched.
        if (profile.memberStatus == 5 && !profile.canPost) {
            host.btnWrap.visibility = View.GONE
            return
        }
        val btn1 = host.btn1
        val btn2 = host.btn2
        val btn3 = host.btn3
        if (profile.canPost) {
            btn1.setText(R.string.message)
            btn1.tag = "message"
        } else {
            btn1.visibility = View.GONE
        }
        if (profile.memberStatus == 0) {
            btn3.visibility = View.GONE
            btn2.visibility = View.VISIBLE
            // These combinations hide btn2 before the type branches are reached.
            if (profile.accessType == 2 || profile.type == 1 && profile.accessType == 1) {
                btn2.visibility = View.GONE
            } else if (profile.type == 0) {
                // Open groups (accessType 0) get the plain join label. Any other accessType that
                // reaches this line, such as 1, gets the closed-group label, because accessType 2
                // was already filtered out above.
                btn2.setText(if (profile.accessType == 0) R.string.join_group else R.string.join_group_closed)
                btn2.tag = "join"
            } else if (profile.type == 1) {
                // An event reaches this branch only when its accessType is neither 1 nor 2. It
                // gets its own tag instead of the join tag.
                btn2.setText(R.string.join_event)
                btn2.tag = "event_options"
            } else if (profile.type == 2) {
                btn2.setText(R.string.join_page)
                btn2.tag = "join"
            }
        } else if (profile.memberStatus == 1 || profile.memberStatus == 2) {
            btn2.visibility = View.GONE
            btn3.visibility = View.VISIBLE
            // If type is outside 0..2, the label stays empty and only the arrow shows.
            var btnText = ""
            if (profile.type == 0) {
                btnText = string4(R.string.group_joined)
            } else if (profile.type == 1) {
                // Event labels apply only while eventStartTime is greater than TimeUtils.now().
                // Otherwise the group label is used. memberStatus 2 selects the unsure variant.
                btnText = string4(if (profile.eventStartTime > TimeUtils.now()) if (profile.memberStatus == 2) R.string.event_joined_unsure else R.string.event_joined else R.string.group_joined)
            } else if (profile.type == 2) {
                btnText = string4(R.string.profile_btn_subscribed)
            }
            // Label followed by a dropdown arrow icon
            val ssb = SpannableStringBuilder(btnText)
            // A one-character spannable whose only character is covered by an ImageSpan, so the
            // arrow drawable is drawn in place of that character.
            val si = Spannable.Factory.getInstance().newSpannable("F")
            val d = resources.getDrawable(R.drawable.ic_profile_btn_arrow)
            d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
            // 10000 is the top of Drawable's level range.
            d.level = 10000
            si.setSpan(ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0)
            // The space keeps the arrow apart from the label. With an empty label, the button text
            // is just the space and the arrow.
            ssb.append(" ")
            ssb.append(si)
            btn3.text = ssb
            btn3.tag = "options"
        } else if (profile.memberStatus == 4) {
            btn2.visibility = View.GONE
            btn3.visibility = View.VISIBLE
            // A pending request is built the same way as the branch above, but with a fixed label.
            val s = string4(R.string.group_sent_req)
            val ssb = SpannableStringBuilder(s)
            val si = Spannable.Factory.getInstance().newSpannable("F")
            val d = resources.getDrawable(R.drawable.ic_profile_btn_arrow)
            d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
            d.level = 10000
            si.setSpan(ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0)
            ssb.append(" ")
            ssb.append(si)
            btn3.text = ssb
            btn3.tag = "options"
        } else if (profile.memberStatus == 5) {
            // memberStatus 5 with posting allowed leaves only btn1.
            btn2.visibility = View.GONE
            btn3.visibility = View.GONE
        }
    }

}
