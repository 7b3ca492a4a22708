/*
 * WebView that takes part in nested scrolling as a child, so a scrolling parent can consume
 * vertical drags before and after the page scrolls. onTouchEvent works on a copy of each event,
 * reports the drag to the parent through dispatchNestedPreScroll and dispatchNestedScroll, and
 * shifts the copy so the WebView sees coordinates without the parent's movement. All
 * nested-scrolling interface methods forward to one NestedScrollingChildHelper.
 */
package com.vk.common.view

import android.content.Context
import android.support.v4.view.MotionEventCompat
import android.support.v4.view.NestedScrollingChild
import android.support.v4.view.NestedScrollingChildHelper
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

class NestedWebView private constructor(context: Context, auto: AttributeSet?, defStyle: Int) : WebView(context, auto, android.R.attr.webViewStyle), NestedScrollingChild {
    /**
     * Declared before the init block, so it exists when init enables nested scrolling through the
     * overridden setter.
     */
    private val scrollHelper: NestedScrollingChildHelper = NestedScrollingChildHelper(this)
    /**
     * Reused on every move; passed as the window-offset array, it holds how far this view moved in
     * its window during the last dispatch.
     */
    private val consumedScroll = IntArray(2)
    private val preScrollConsumed = IntArray(2)

    private var lastTouchY: Int = 0
    /**
     * Total window shift accumulated in the current gesture; it is reset on ACTION_DOWN and added
     * to each later event's Y.
     */
    private var scrollOffset: Int = 0

    constructor(context: Context) : this(context, null)

    private constructor(context: Context, attrs: AttributeSet?) : this(context, null, android.R.attr.webViewStyle)

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var event = event

        var result = false

        // Copying lets the location shifts below change only the event passed to super, not the
        // caller's event.
        event = MotionEvent.obtain(event)
        val action = MotionEventCompat.getActionMasked(event)

        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0
        }

        val curY = event.y.toInt()
        // Shift the copy by what the nested parent has already consumed during this gesture
        event.offsetLocation(0f, scrollOffset.toFloat())

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                result = super.onTouchEvent(event)
                lastTouchY = curY
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up. Example: lastTouchY 500 and curY 470 give
                // deltaY 30; if the parent pre-consumes 10, 20 is left for the page and for
                // dispatchNestedScroll.
                var deltaY = lastTouchY - curY
                if (dispatchNestedPreScroll(0, deltaY, preScrollConsumed, consumedScroll)) {
                    deltaY -= preScrollConsumed[1]
                    // lastTouchY and the event are corrected by the window offset so the view's
                    // own movement is not read as more finger travel.
                    lastTouchY = curY - consumedScroll[1]
                    event.offsetLocation(0f, (-consumedScroll[1]).toFloat())
                    scrollOffset += consumedScroll[1]
                }
                result = super.onTouchEvent(event)
                if (dispatchNestedScroll(0, consumedScroll[1], 0, deltaY, consumedScroll)) {
                    event.offsetLocation(0f, consumedScroll[1].toFloat())
                    scrollOffset += consumedScroll[1]
                    lastTouchY -= consumedScroll[1]
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                result = super.onTouchEvent(event)
                // Ends the nested scroll begun on ACTION_DOWN, so the parent stops receiving
                // dispatches for this gesture.
                stopNestedScroll()
            }
        }

        return result
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        scrollHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return scrollHelper.isNestedScrollingEnabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return scrollHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        scrollHelper.stopNestedScroll()
    }

    override fun hasNestedScrollingParent(): Boolean {
        return scrollHelper.hasNestedScrollingParent()
    }

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY)
    }
}
