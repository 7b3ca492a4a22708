/*
 * An AppBarLayout whose default CoordinatorLayout behavior swallows any Exception thrown while
 * laying out the bar.
 */
package com.vk.core.view

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet

@CoordinatorLayout.DefaultBehavior(VKAppBarLayout.SafeAppBarLayoutBehavior::class)
class VKAppBarLayout(context: Context, attrs: AttributeSet?) : AppBarLayout(context, attrs) {

    class SafeAppBarLayoutBehavior : AppBarLayout.Behavior {
        constructor() : super()

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

        override fun onLayoutChild(parent: CoordinatorLayout, abl: AppBarLayout, layoutDirection: Int): Boolean {
            return try {
                super.onLayoutChild(parent, abl, layoutDirection)
            } catch (ignored: Exception) {
                // Returning true tells CoordinatorLayout the child is already laid out, so it
                // skips its own layout of the bar.
                true
            }

        }
    }
}
