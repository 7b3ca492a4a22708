/*
 * A vertical user profile header with a rectangular avatar, since circleAvatar stays false. It
 * inflates the standard profile layout and binds buttons through UserProfileButtons. A layout
 * listener recomputes the minimum width of the second and third buttons whenever the header's
 * width changes.
 */
package com.vk.profile.head

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.vk.profile.buttons.UserProfileButtons
import sova.x.R

class ProfileHead private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ProfileHeadView(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null, 0)

    override val layoutId: Int
        get() = R.layout.profile_head
    override val viewDelegate = UserProfileButtons(this)

    init {
        orientation = LinearLayout.VERTICAL
        // Keep the second and third buttons at least half of the inner width each
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

            // Starts at 0, so the first layout with a nonzero width always applies the minimum
            // widths.
            private var lastWidth = 0

            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                val width = right - left
                // Setting minWidth asks for another layout, so an unchanged width returns early
                // instead of setting the same values again.
                if (width == lastWidth) return
                // Treats btnWrap's right padding as equal to its left. For example, a width of
                // 1080 with 32px padding gives (1080 - 64) / 2 = 508.
                val minButtonWidth = (width - btnWrap.paddingLeft * 2) / 2
                btn2?.minWidth = minButtonWidth
                btn3?.minWidth = minButtonWidth
                lastWidth = width
            }

        })
    }

}
