/*
 * Toolbar helpers for back navigation and tap-to-scroll-to-top, plus a View hook that runs a block
 * once the view has a size.
 */
package com.vk.extensions

import android.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import java.lang.ref.WeakReference
import sova.x.R
import sova.x.ViewUtils
import sova.x.analytics.FragmentAnalytics

fun Toolbar.setBackNavigation(fragment: Fragment, onClickListener: (View) -> Unit) {
    // When FragmentAnalytics.handleToolbar returns true, the toolbar is left alone and
    // onClickListener is never installed.
    if (!FragmentAnalytics.handleToolbar(fragment, this)) {
        ViewUtils.setNavigationIcon(this, R.drawable.ic_back_24)
        setNavigationOnClickListener(FunctionClickListener(onClickListener))
    }
}

fun Toolbar.setScrollToTopOnClick(view: RecyclerView?) {
    if (view != null) {
        // A weak reference keeps the toolbar listener from holding the list alive; once the list
        // is collected, a tap does nothing. A null view installs no listener.
        val viewRef = WeakReference(view)
        setOnClickListener {
            viewRef.get()?.apply {
                scrollToPosition(0)
            }
        }
    }
}

inline fun View.whenLaidOut(crossinline block: View.() -> Unit) {
    // Waits only when both measured dimensions are zero or less. The listener removes itself
    // before calling block, so block runs once, on the next layout change; crossinline is needed
    // because block runs inside that listener.
    if (measuredHeight <= 0 && measuredWidth <= 0) {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                this@whenLaidOut.removeOnLayoutChangeListener(this)
                this@whenLaidOut.block()
            }
        })
    } else {
        block()
    }
}
