/*
 * A ViewPager that can leave horizontal drags to its content. When an edgeCallback is set, a move
 * toward a side the callback says can still scroll is not intercepted, so the pager takes over
 * only once that side is exhausted. Without a callback it behaves as a plain ViewPager.
 */
package com.vk.common.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

open class EdgeCallbackViewPager : ViewPager {

    private var downX: Float = 0.toFloat()

    var edgeCallback: EdgeCallback? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        if (edgeCallback == null) return super.onInterceptTouchEvent(event)
        when {
            event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 1)
                    downX = event.x
            }

            event.actionMasked == MotionEvent.ACTION_MOVE -> {
                // Direction is measured from the last single-pointer down. For example, a down at
                // x=300 followed by a move at x=250 counts as leftward, which is checked against
                // canScrollForward.
                val toLeft = event.x < downX
                if (edgeCallback!!.canScrollForward() && toLeft)
                    return false
                if (edgeCallback!!.canScrollBackward() && !toLeft)
                    return false
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    interface EdgeCallback {
        fun canScrollForward(): Boolean
        fun canScrollBackward(): Boolean
    }
}
