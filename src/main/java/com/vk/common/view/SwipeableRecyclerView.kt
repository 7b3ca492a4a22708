/*
 * A RecyclerView that watches single-finger gestures and, through canSwipeVertically and
 * canSwipeHorizontally, tells an enclosing swipe layout whether the user is dragging past the top
 * or bottom end of the list or to the right. dispatchTouchEvent updates the gesture fields on
 * every event. It resets them on a new down, on any action other than down or move, and on
 * multi-touch. Touches that start in a strip at the top are consumed before the list sees them.
 */
package com.vk.common.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent

import com.vk.core.util.Screen

import sova.x.ui.layout.AbstractSwipeLayout

class SwipeableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), AbstractSwipeLayout.SwipeableView {

    private var startY = 0f
    private var deltaY = 0f

    private var verticalSwipe = false
    private var horizontalSwipe = false

    private val verticalThreshold = Screen.dpToPx(5f).toFloat()
    private val horizontalThreshold = Screen.dpToPx(25f).toFloat()
    private var swipeEnabled = true

    /**
     * 0f means no touch has been recorded yet, so a touch exactly at y 0 is recorded again on the
     * next move.
     */
    private var downY = 0f
    private var downX = 0f

    private var edgeZoneHeight = Screen.dpToPx(24f)
    private var inEdgeZone = false

    private fun recordTouchStart(event: MotionEvent) {
        if (downY == 0f) {
            downY = event.y
            downX = event.x
            // A down within edgeZoneHeight pixels of the view's top marks the whole gesture as in
            // the edge zone until the next reset.
            inEdgeZone = downY < edgeZoneHeight
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (e.pointerCount == 1) {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    resetGesture()
                    recordTouchStart(e)
                    if (!canScrollVertically(-1) || !canScrollVertically(1)) {
                        // At the top or the bottom of the list, remember the initial position
                        if (startY == 0f) startY = e.y
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    recordTouchStart(e)
                    if (!canScrollVertically(-1) || !canScrollVertically(1)) {
                        // At the top or the bottom of the list, remember the initial position
                        if (startY == 0f && swipeEnabled) startY = e.y
                    }
                    deltaY = e.y - startY

                    // Example with a 10 px threshold: at the top of the list, with startY at 100,
                    // a move to 115 gives deltaY 15 and sets verticalSwipe. The flag stays set
                    // until the next reset.
                    if (startY != 0f &&
                        ((!canScrollVertically(-1) && deltaY > verticalThreshold) ||
                                (!canScrollVertically(1) && -deltaY > verticalThreshold))
                    ) {
                        verticalSwipe = true
                    }

                    // Only rightward movement counts, because leftward deltas are negative and
                    // never pass the threshold.
                    if (e.x - downX > horizontalThreshold) {
                        horizontalSwipe = true
                    }
                }
                else -> {
                    resetGesture()
                }
            }
        } else {
            resetGesture()
        }

        // Returning true claims the event without passing it on, so the list neither scrolls nor
        // clicks for edge-zone gestures.
        if (inEdgeZone) {
            return true
        }

        return super.dispatchTouchEvent(e)
    }

    private fun resetGesture() {
        downY = 0f
        downX = 0f
        inEdgeZone = false
        verticalSwipe = false
        horizontalSwipe = false
        startY = 0f
        deltaY = 0f
    }

    /**
     * Both answers are false for edge-zone gestures, even if a swipe flag was set.
     */
    override fun canSwipeVertically(): Boolean {
        return verticalSwipe && !inEdgeZone
    }

    override fun canSwipeHorizontally(): Boolean {
        return horizontalSwipe && !inEdgeZone
    }
}
