/*
 * Sets the three header buttons for a user profile. When the profile belongs to the signed-in
 * user, only a full-width edit button remains. Otherwise btn1 is the message button, and
 * commonCount chooses between an add or subscribe button in btn2 and a state label with an arrow
 * in btn3.
 */
package com.vk.profile.buttons

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import com.vk.profile.head.ProfileHeadView
import sova.x.R
import sova.api.ExtendedUserProfile
import sova.x.auth.AuthSession

class UserProfileButtons(host: ProfileHeadView): ProfileButtonsBase(host) {

    private val bigPlaceholderRes = R.drawable.no_user_photo_big

    private val smallPlaceholderRes = R.drawable.no_user_photo_small

    private val avatarPlaceholderRes = R.drawable.ic_custom_avatar_placeholder

    override fun getBigPlaceholderRes() = bigPlaceholderRes

    override fun getSmallPlaceholderRes() = smallPlaceholderRes

    override fun getAvatarPlaceholderRes() = avatarPlaceholderRes

    override fun bindProfile(profile: ExtendedUserProfile) {
        // Each !! throws if the header returns null for that button.
        val btn1 = host.btn1!!
        val btn2 = host.btn2!!
        val btn3 = host.btn3!!
        // Own profile: a single full-width edit button
        if (profile.user.uid == AuthSession.current().userId) {
            btn1.visibility = View.GONE
            btn2.visibility = View.GONE
            btn3.visibility = View.VISIBLE
            btn3.setText(R.string.edit)
            btn3.tag = "edit"
            btn3.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            return
        }
        btn1.setText(R.string.message)
        // The message button stays visible but is disabled when posting is not allowed.
        btn1.isEnabled = profile.canPost
        btn1.tag = "message"
        btn1.visibility = View.VISIBLE
        if (profile.commonCount == 0) {
            btn3.visibility = View.GONE
            btn2.visibility = View.VISIBLE
            // Both labels share the add tag; canAddFriend changes only the text.
            if (profile.canAddFriend)
                btn2.setText(R.string.profile_add_friend)
            else
                btn2.setText(R.string.profile_subscribe)
            btn2.tag = "add"
        } else {
            btn2.visibility = View.GONE
            btn3.visibility = View.VISIBLE
            btn3.tag = "options"
            var btnText = ""
            // With commonCount 1, canAddFriend true gives the request-sent label and false gives
            // the subscribed label. Values outside 1 to 3 leave the label empty, so only the arrow
            // shows.
            if (profile.commonCount == 1) {
                btnText = string4(if (profile.canAddFriend) R.string.profile_btn_req_sent else R.string.profile_btn_subscribed)
            } else if (profile.commonCount == 2) {
                btnText = string4(R.string.profile_btn_req_rcvd)
            } else if (profile.commonCount == 3) {
                btnText = string4(R.string.profile_btn_is_friend)
            }
            // Label followed by a dropdown arrow icon
            val ssb = SpannableStringBuilder(btnText)
            val si = Spannable.Factory.getInstance().newSpannable("F")
            val d = resources.getDrawable(R.drawable.ic_profile_btn_arrow)
            d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
            d.level = 10000
            si.setSpan(ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0)
            ssb.append(" ")
            ssb.append(si)
            btn3.text = ssb
        }
    }

}
