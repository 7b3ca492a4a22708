/*
 * Turns the vertical nested scrolls and flings of a sibling into a collapse progress from 0
 * (collapsed) to 100 (expanded) and reports it to a CollapseListener. Pre-scrolls move progress
 * while it lies between the ends, and flings jump straight to an end. A scroll that stops midway
 * snaps to the nearer end.
 */
package com.vk.core.view.collapse_behavior

import android.support.design.widget.CoordinatorLayout
import android.support.v4.math.MathUtils
import android.support.v4.view.ViewCompat
import android.view.View

/**
 * Scroll pixels for the full 0 to 100 range; it must be nonzero because dy is divided by it.
 */
class CollapseBehavior(private val COLLAPSE_DIST: Int) : CoordinatorLayout.Behavior<View>() {
    companion object {
        private const val EXPANDED = 100
        private const val COLLAPSED = 0
    }

    var listener: CollapseListener? = null

    private var progress: Int = EXPANDED
    private var progressRemainder = 0f
    private var collapsible = true

    private val isExpanded: Boolean
        get() = progress == EXPANDED

    private val isCollapsed: Boolean
        get() = progress == COLLAPSED

    /**
     * Negative velocityY expands and positive collapses. Returning false lets the target fling its
     * own content too.
     */
    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: View, target: View, velocityX: Float, velocityY: Float): Boolean {
        if (velocityY < 0 && !isExpanded) {
            listener?.onExpand()
            progress = EXPANDED
        } else if (velocityY > 0 && !isCollapsed) {
            listener?.onCollapse()
            progress = COLLAPSED
        }

        return false
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        // Accepted only on the vertical axis. It also needs the coordinator's height minus the
        // target's height to be at most this child's height, unless progress is already 0.
        return (coordinatorLayout.height - directTargetChild.height <= child.height //scrolled view is smaller
                || isCollapsed) //already collapsed, not measuring off-screen
                && axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0 //only vertical
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, type: Int) {
        if (progress == COLLAPSED || progress == EXPANDED) return

        // Exactly 50 counts as expanded, and 49 collapses.
        if (progress < 50) {
            progress = COLLAPSED
            listener?.onCollapse()
        } else {
            progress = EXPANDED
            listener?.onExpand()
        }

    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (dy < 0 && !isExpanded || dy > 0 && !isCollapsed) {
            // With COLLAPSE_DIST 200 and dy 50, progress drops by 25; dy 1 gives -0.5, which
            // is carried over to the next event.
            val delta = -dy.toFloat() / COLLAPSE_DIST * EXPANDED + progressRemainder
            // toInt truncates toward zero, so -12.5 gives a step of -12 and keeps -0.5 for the
            // next event.
            val step = delta.toInt()
            progressRemainder = delta - step
            progress += step
            progress = MathUtils.clamp(progress, COLLAPSED, EXPANDED)

            // Between the ends, all of dy is consumed so the target does not scroll. For example,
            // progress 10 with dy 50 over 200 clamps to 0, and then the target gets the full dy.
            if (!isExpanded && !isCollapsed) {
                listener?.onProgress(progress / EXPANDED.toFloat())
                consumed[1] = dy
            } else {
                progressRemainder = 0f
                consumed[1] = 0
            }
        }
    }


    interface CollapseListener {
        fun onCollapse()
        fun onProgress(progress: Float)
        fun onExpand()
    }
}
