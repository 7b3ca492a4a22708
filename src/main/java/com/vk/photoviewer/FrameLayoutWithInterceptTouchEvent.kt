/*
 * Lets an outside touch listener claim a gesture before children see it.
 */
package com.vk.photoviewer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class FrameLayoutWithInterceptTouchEvent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    var interceptToucheEventListener: View.OnTouchListener? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A true result from the listener short-circuits, so the frame's own interception logic is
        // skipped for that event.
        return (interceptToucheEventListener?.onTouch(this, ev) ?: false) || super.onInterceptTouchEvent(ev)
    }
}
