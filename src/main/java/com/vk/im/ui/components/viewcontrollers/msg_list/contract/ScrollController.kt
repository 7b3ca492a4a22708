/*
 * Reads the visible area and item bounds through ScrollPositions after a scroll or visibility
 * change, then drives ScrollCallback: loading state, top item id, fab visibility and scrolling.
 * Both methods reuse the two Rect fields, so calls must stay on the UI thread one at a time.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.contract

import android.graphics.Rect
import android.support.annotation.UiThread

@UiThread
class ScrollController(
        private val callback: ScrollCallback,
        private val positions: ScrollPositions
) {

    private val visibleRect = Rect()
    private val itemRect = Rect()

    fun updateOnScroll() {
        callback.getVisibleRect(visibleRect)

        val firstVisible = positions.findFirstVisiblePosition(visibleRect)
        // When no item is visible, or position 0 is the first visible one, loading ends and the
        // rest is skipped; at position 0, item 1 is also marked visible.
        if (firstVisible < 0) {
            callback.setLoading(false)
            return
        } else if (firstVisible == 0) {
            callback.setLoading(false)
            positions.setItemVisible(1, true)
            return
        }

        // Top
        val topId = positions.getItemId(firstVisible)
        callback.setTopItemId(topId)

        // The fab becomes visible once the first visible position is 2 or more.
        callback.setFabVisible(firstVisible >= 2)

        // Bottom
        val lastVisible = positions.findLastVisiblePosition(visibleRect)
        if (lastVisible < 0) {
            callback.scrollToPosition(0)
            return
        }

        positions.getItemRect(lastVisible, itemRect)
        val visibleTop = visibleRect.top
        val visibleBottom = visibleRect.bottom
        val itemTop = itemRect.top

        // If the last visible item starts above the visible top, this scrolls with 0 and marks the
        // item hidden. Otherwise it passes the gap below the visible bottom: an item top of 1200
        // with a visible bottom of 1000 gives 200.
        if (itemTop < visibleTop) {
            callback.scrollToPosition(0)
            positions.setItemVisible(lastVisible, false)
        } else {
            val delta = itemTop - visibleBottom
            callback.scrollToPosition(delta)
            positions.setItemVisible(lastVisible, true)
        }
    }

    fun updateOnVisibilityChange(animated: Boolean) {
        callback.getVisibleRect(visibleRect)

        val firstVisible = positions.findFirstVisiblePosition(visibleRect)
        if (firstVisible < 0) {
            callback.setLoading(false)
            return
        } else if (firstVisible == 0) {
            callback.setLoading(false)
            return
        }

        // Nothing more happens unless the callback reports that the list is at its bottom.
        val atBottom = callback.isAtBottom()
        if (!atBottom) {
            return
        }

        val topId = positions.getItemId(firstVisible)

        val lastVisible = positions.findLastVisiblePosition(visibleRect)

        callback.setTopItemId(topId)

        // Example: with a visible area of 0..1000, a last item bottom of 950 means no fab. A
        // bottom of 1050, or no last visible item, shows the fab.
        if (lastVisible >= 0) {
            positions.getItemRect(lastVisible, itemRect)
            val visibleTop = visibleRect.top
            val visibleBottom = visibleRect.bottom
            val itemBottom = itemRect.bottom

            // the last item's bottom is on screen, so the fab is not shown
            if (visibleTop <= itemBottom && visibleBottom >= itemBottom) {
                return
            }
        }

        callback.showFab(true, animated)
    }
}
