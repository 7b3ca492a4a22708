/*
 * Runs when the long-press timer fires. If a tagged child lies under the down point, it starts
 * long-tap mode, gives haptic feedback, replays a copy of the down event through the base
 * dispatch, reports that child and starts the confirmation timer.
 */
package com.vk.stickers

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import io.reactivex.functions.Consumer

internal class LongPressAction<T>(private val recyclerView: LongPressRecyclerView) : Consumer<T> {
    override fun accept(t: T) {
        recyclerView.collectChildRects()
        if (recyclerView.pressChildAt(recyclerView.downX, recyclerView.downY)) {
            recyclerView.longTapActive = true
            recyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

            val copyEvent = MotionEvent.obtain(recyclerView.downEvent)
            copyEvent.setLocation(recyclerView.downX.toFloat(), recyclerView.downY.toFloat())
            recyclerView.dispatchSuperTouchEvent(copyEvent)
            copyEvent.recycle()

            recyclerView.fireLongTap()
            recyclerView.scheduleLongTap()
        }
    }
}
