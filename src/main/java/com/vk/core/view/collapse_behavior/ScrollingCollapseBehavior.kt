package com.vk.core.view.collapse_behavior

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * Behaviour that places a view right below the view that collapses with [CollapseBehavior].
 */
class ScrollingCollapseBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Only views using CollapseBehavior are tracked.
        return dependency is CoordinatorLayout.AttachedBehavior && dependency.behavior is CollapseBehavior //skip if not collapsing view
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // This offset sits right below the dependency only while the child is laid out at the
        // parent's top.
        child.translationY = dependency.bottom.toFloat()
        return true
    }
}
