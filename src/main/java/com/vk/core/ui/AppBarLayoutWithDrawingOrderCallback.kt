package com.vk.core.ui

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.util.AttributeSet

/**
 * An app bar whose children draw in the order its [Type] names, and whose scrolling can be turned off.
 */
class AppBarLayoutWithDrawingOrderCallback @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppBarLayout(context, attrs) {

    enum class Type {
        /** A plain view group's order: the first child at the bottom. */
        VIEW_GROUP
    }

    fun setDrawingOrderCallback(type: Type) {
        isChildrenDrawingOrderEnabled = type != Type.VIEW_GROUP
        invalidate()
    }

    /** The children stay in place when the content below scrolls. */
    fun disableScrolling() {
        for (i in 0 until childCount) {
            (getChildAt(i).layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags = 0
        }
    }
}
