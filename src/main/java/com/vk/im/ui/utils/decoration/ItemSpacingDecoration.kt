/*
 * Adds spacing around RecyclerView items. The start and end spacing goes on every item and swaps
 * sides for right-to-left layouts. The top space goes only above the first adapter item, and the
 * bottom space only below the last.
 */
package com.vk.im.ui.utils.decoration

import android.graphics.Rect
import android.support.annotation.Px
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.View

class ItemSpacingDecoration(
        @Px private var start: Int = 0,
        @Px private var top: Int = 0,
        @Px private var end: Int = 0,
        @Px private var bottom: Int = 0
) : RecyclerView.ItemDecoration() {

    fun setTop(top: Int) {
        this.top = top
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // When both are 0 the horizontal sides of outRect are left untouched.
        if (start > 0 || end > 0) {
            val layoutDirection = ViewCompat.getLayoutDirection(view)
            val isLtr = layoutDirection == ViewCompat.LAYOUT_DIRECTION_LTR
            outRect.left = if (isLtr) start else end
            outRect.right = if (isLtr) end else start
        }

        if (top > 0) {
            val position = parent.getChildAdapterPosition(view)
            // Only adapter position 0 gets the top space; every other item gets 0.
            outRect.top = if (position != 0) 0 else top
        }

        if (bottom > 0) {
            val position = parent.getChildAdapterPosition(view)
            val itemCount = parent.adapter?.itemCount ?: 0
            // With 5 items only position 4 gets the bottom space. NO_POSITION (-1) and a missing
            // adapter (itemCount 0, last index -1) both give 0.
            outRect.bottom = if (position < 0 || position != itemCount - 1) 0 else bottom
        }
    }
}
