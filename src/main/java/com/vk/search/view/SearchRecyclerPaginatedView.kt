package com.vk.search.view

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vk.core.util.Screen
import com.vk.lists.RecyclerPaginatedView

/**
 * The list of a search page: its loading, error and empty states stand at the top, below a margin, not in the middle.
 */
class SearchRecyclerPaginatedView(context: Context) : RecyclerPaginatedView(context) {

    override fun createStateLayoutParams(): FrameLayout.LayoutParams = createLayoutParams()

    companion object {
        /** The state views' params: full width, at the top, 56dp down. */
        @JvmStatic
        val layoutParams: FrameLayout.LayoutParams
            get() = createLayoutParams()

        @JvmStatic
        fun createLayoutParams(): FrameLayout.LayoutParams {
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            lp.topMargin = Screen.dp(56)
            return lp
        }
    }
}
