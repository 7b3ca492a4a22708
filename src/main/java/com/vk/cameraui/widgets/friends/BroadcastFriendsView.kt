/*
 * Shows up to three friend avatars in a horizontal row, plus a sentence that names those friends
 * and counts the rest. It is the view side of BroadcastFriendsContract. Each showFriends call
 * clears the avatar row and rebuilds both the row and the text from the given list and total. A
 * zero total hides both children, which also start hidden after inflation. The text is built from
 * string and plural resources, chosen by how many names are listed and whether the count refers to
 * group members or friends.
 */
package com.vk.cameraui.widgets.friends

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.vk.core.util.Screen
import com.vk.imageloader.view.VKImageView

import sova.x.R
import sova.x.UserProfile
import sova.x.live.base.NumberFormatter
import sova.x.live.base.MaskableFrameLayout

class BroadcastFriendsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BroadcastFriendsContract.View {

    companion object {

        /**
         * Avatar width and height in pixels, used for each avatar cell, the oval mask and the
         * counter's height.
         */
        private val avatarSize = Screen.dp(28f)
        private val avatarOverlap = Screen.dp(1f)
        /**
         * Only the first maxVisibleUsers entries of the list get an avatar and a name in the text.
         */
        private val maxVisibleUsers = 3
        private val showOverflowCounter = false
    }

    private val usersHolder: LinearLayout
    val usersText: TextView

    override var presenter: BroadcastFriendsContract.Presenter? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.live_broadcast_friends, this, true)
        usersText = findViewById(R.id.live_broadcast_friends_text)
        usersHolder = findViewById(R.id.live_broadcast_friends_users_holder)
        usersHolder.visibility = View.GONE
        usersText.visibility = View.GONE

        orientation = LinearLayout.HORIZONTAL
    }

    /**
     * users may be null or shorter than totalFriendsCount. The difference between
     * totalFriendsCount and the number of listed users becomes the "more" count in the text.
     */
    override fun showFriends(users: List<UserProfile>?, totalFriendsCount: Int, isGroup: Boolean) {

        if (totalFriendsCount == 0) {
            usersHolder.visibility = View.GONE
            usersText.visibility = View.GONE
            return
        } else {
            usersHolder.visibility = View.VISIBLE
            usersText.visibility = View.VISIBLE
        }

        // Removes the avatars from the previous call so repeated calls do not stack them.
        usersHolder.removeAllViews()

        // With a null list nothing in this block runs, so the row stays empty and visible while
        // usersText keeps whatever text it had before.
        users?.take(maxVisibleUsers)?.apply {

            for ((friendNo, user) in withIndex()) {

                val friendView = MaskableFrameLayout(context)
                // The last avatar gets an oval mask built in code at avatar size, while the
                // earlier ones use the ic_avatar_mask_44 drawable.
                if(friendNo == size - 1) {
                    val mask = ShapeDrawable(OvalShape())
                    mask.intrinsicHeight = avatarSize
                    mask.intrinsicWidth = avatarSize

                    val paint = mask.paint
                    paint.color = Color.BLACK /* Any opaque black */
                    friendView.setPorterMode(5)
                    friendView.setMask(mask)
                } else {
                    friendView.setPorterMode(5)
                    friendView.setMask(ContextCompat.getDrawable(context, R.drawable.ic_avatar_mask_44))
                }

                val avatar = VKImageView(context)
                avatar.layoutParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
                avatar.scaleType = ImageView.ScaleType.FIT_CENTER
                avatar.load(user.photo)
                friendView.addView(avatar)

                usersHolder.addView(friendView)

                // These params are set after addView and replace the defaults that addView
                // assigned, so each avatar cell is exactly avatarSize square.
                friendView.layoutParams = LinearLayout.LayoutParams(avatarSize, avatarSize)
            }

            if (totalFriendsCount > size && size != 0 && showOverflowCounter) {
                // Show '+N' counter
                val countView = TextView(context)
                val paddingH = Screen.dp(14f)
                countView.setPadding(paddingH, 0, paddingH, 0)
                countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                countView.setTextColor(ContextCompat.getColor(context, R.color.black))
                countView.background = ContextCompat.getDrawable(context, R.drawable.bg_round_corner_end)
                countView.gravity = Gravity.CENTER
                countView.text = "+${totalFriendsCount - size}"
                countView.setTypeface(countView.typeface, Typeface.BOLD)

                usersHolder.addView(countView)

                val countParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, avatarSize)
                // The negative left margin pulls the counter left by avatarOverlap so it overlaps
                // the edge of the last avatar.
                countParams.setMargins(-avatarOverlap, 0, 0, 0)
                countView.layoutParams = countParams
            }

            val userText = StringBuilder()

            // Number of people not named in the text. For example, a total of 10 with 3 listed
            // users gives 7.
            val counter = totalFriendsCount - size

            if(totalFriendsCount == 0) {
                userText.append(context.getString(R.string.live_broadcast_end_text_noone))
                usersHolder.visibility = View.GONE
            } else {
                // Joins names with ", " and puts the "and" string before the last name only when
                // nobody is left over. For three names and a total of 3 this gives "A, B" + and +
                // "C". With a total of 10 it gives "A, B, C", followed by the plural for 7.
                for ((friendNo, user) in withIndex()) {
                    userText.append(user.fullName)

                    if (size > 1 && friendNo == size - 2) {
                        if (counter == 0) {
                            userText.append(context.getString(R.string.live_broadcast_friends_and))
                        } else {
                            userText.append(", ")
                        }
                    }

                    if (size > 1 && friendNo < size - 2) {
                        userText.append(", ")
                    }
                }
            }

            val beautifulCounter = NumberFormatter.format(counter)
            // counter == 0 means every friend is named, so the ending depends only on whether one
            // name or several were listed.
            if (counter == 0) {
                if (size == 1) {
                    userText.append(context.getString(R.string.live_broadcast_friends_one))
                } else {
                    userText.append(context.getString(R.string.live_broadcast_friends_two))
                }
            } else if(size == 0) {
                if(isGroup)
                    userText.append(context.resources.getQuantityString(R.plurals.live_broadcast_group_members_text_more_no_friends, counter, beautifulCounter))
                else
                    userText.append(context.resources.getQuantityString(R.plurals.live_broadcast_friends_text_more_no_friends, counter, beautifulCounter))
            } else {
                if(isGroup)
                    userText.append(context.resources.getQuantityString(R.plurals.live_broadcast_group_members_more, counter, beautifulCounter))
                else
                    userText.append(context.resources.getQuantityString(R.plurals.live_broadcast_friends_more, counter, beautifulCounter))
            }

            usersText.text = userText.toString()
        }
    }
}
