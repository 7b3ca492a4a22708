/*
 * A list that turns a press held past the system long-press timeout into a long-tap mode, in which
 * the finger can slide across children and each tagged child under it is reported. ACTION_DOWN
 * records the raw down point and starts a timer; its LongPressAction snapshots the children's
 * screen rects, scales the hit child down and starts a one-second confirmation timer. Later moves
 * hit-test those rects, and UP or CANCEL ends the mode, restores the scale and notifies the
 * listener. A companion id shared by all instances makes other instances pass events straight to
 * the base class while one owns the sequence.
 */
package com.vk.stickers

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

open class LongPressRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    private val configLazy = lazy {
        ViewConfiguration.get(context)
    }

    private val touchSlopLazy = lazy {
        config.scaledTouchSlop
    }

    private val config by configLazy
    private val touchSlop by touchSlopLazy
    var longtapListener: LongTapListener? = null
    internal var downX: Int = 0
    internal var downY: Int = 0
    internal var downEvent: MotionEvent? = null
    private var longPressTimer: Disposable? = null
    private var longTapTimer: Disposable? = null
    internal var longTapActive: Boolean = false
    private var pressedView: View? = null
    private var pressedRect: Rect? = null
    private val childRects: MutableList<Rect> = arrayListOf()

    fun isLongTapActive(): Boolean {
        return longTapActive
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // While another instance, compared by view id, owns the touch sequence, events skip all
        // long-press handling.
        if (activeRecyclerId != 0 && activeRecyclerId != id) {
            return super.dispatchTouchEvent(e)
        }
        val action = e.action and MotionEvent.ACTION_MASK
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX.toInt()
                downY = e.rawY.toInt()
                // A copy of the event is kept here. LongPressAction later copies it with
                // MotionEvent.obtain.
                downEvent?.recycle()
                downEvent = MotionEvent.obtain(e)
                // Emits once after the long-press timeout and is observed on the main thread, so
                // LongPressAction touches views on the UI thread.
                longPressTimer = Observable.timer(ViewConfiguration.getLongPressTimeout().toLong(), TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(LongPressAction<Long>(this))
                super.dispatchTouchEvent(e)
                activeRecyclerId = id
                // DOWN is always reported as consumed so that the rest of the sequence is
                // delivered here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving beyond touch slop from the down point cancels a pending long press; with
                // a slop of 24px, a 30px horizontal move disposes the timer before it fires.
                if (Math.abs(e.rawX - downX) > touchSlop || Math.abs(e.rawY - downY) > touchSlop) {
                    longPressTimer?.dispose()
                }
                if (!longTapActive) {
                    return super.dispatchTouchEvent(e)
                } else {
                    // In long-tap mode, moves never reach the base class, so the list does not
                    // scroll. Entering a new tagged child reports it and restarts the one-second
                    // confirmation timer.
                    if (pressChildAt(e.rawX.toInt(), e.rawY.toInt())) {
                        fireLongTap()
                        cancelLongTapTimer()
                        scheduleLongTap()
                    }
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (!longTapActive) {
                    super.dispatchTouchEvent(e)
                } else {
                    // On release in long-tap mode, the event goes to the child whose rect holds
                    // the original down point, not the current finger position.
                    val len = childRects.size
                    for (i in 0 until len) {
                        val rect = childRects[i]
                        if (rect.contains(downX, downY)) {
                            pressedRect = rect
                            getChildAt(i)?.dispatchTouchEvent(e)
                        }
                    }
                }
                longTapActive = false
                longPressTimer?.dispose()
                longPressTimer = null

                cancelLongTapTimer()

                longtapListener?.onLongTapRelease()

                parent.requestDisallowInterceptTouchEvent(false)

                restorePressedScale()
                // Clears ownership so that the next DOWN on any instance is handled.
                activeRecyclerId = 0
            }
        }
        // Also reached for other actions, such as secondary pointers, which are not passed to the
        // base class.
        return false
    }

    internal fun scheduleLongTap() {
        cancelLongTapTimer()
        // Fires the confirmation once, one second after scheduling, and then clears its own
        // reference.
        longTapTimer = Observable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            this@LongPressRecyclerView.longtapListener?.onLongTapConfirmed()
            cancelLongTapTimer()
        }
    }

    private fun cancelLongTapTimer() {
        longTapTimer?.dispose()
        longTapTimer = null
    }

    override fun onDetachedFromWindow() {
        longPressTimer?.dispose()
        longPressTimer = null
        cancelLongTapTimer()
        super.onDetachedFromWindow()
    }

    /**
     * Returns false while the point stays in the last pressed rect, so one child is not reported
     * again and again. Otherwise the first rect holding the point becomes pressedRect even for an
     * untagged child. Rect i is matched to child i, so children must not change after
     * collectChildRects.
     */
    internal fun pressChildAt(x: Int, y: Int): Boolean {
        val pressedRect = pressedRect
        if (pressedRect != null && pressedRect.contains(x, y))
            return false
        for (i in 0 until childRects.size) {
            val rect = childRects[i]
            if (rect.contains(x, y)) {
                this.pressedRect = rect
                val child = getChildAt(i) ?: return false
                if (child.getTag(R.id.id) == null) {
                    return false
                }
                restorePressedScale()
                pressedView = child
                pressedView?.animate()?.scaleX(0.9f)?.scaleY(0.9f)?.setDuration(300)?.start()
                return true
            }
        }
        return false
    }

    internal fun fireLongTap() {
        // The tag must be an Int; an untagged or missing pressed view reports nothing.
        val value = pressedView?.getTag(R.id.id) ?: return
        longtapListener?.onLongTapChild(value as Int)
    }

    private fun restorePressedScale() {
        //restore pressedView
        pressedView?.let {pv ->
            pv.animate().scaleX(1f).scaleY(1f).setDuration(300).start()
        }
    }

    internal fun collectChildRects() {
        // Stops the parent from intercepting, and stores rects in screen coordinates so they can
        // be compared with rawX and rawY.
        parent.requestDisallowInterceptTouchEvent(true)
        pressedRect = null
        childRects.clear()
        val location = intArrayOf(0, 0)
        for (i in 0 until childCount) {
            val rect = Rect()
            val child = getChildAt(i)
            child.getDrawingRect(rect)
            child.getLocationOnScreen(location)
            rect.offset(location[0], location[1])
            childRects.add(rect)
        }
    }

    interface LongTapListener {
        fun onLongTapConfirmed()

        fun onLongTapChild(tag: Int)

        fun onLongTapRelease()
    }

    internal fun dispatchSuperTouchEvent(event: MotionEvent): Boolean {
        return super.dispatchTouchEvent(event)
    }

    companion object {
        // Id of the view that currently owns the touch sequence
        private var activeRecyclerId = 0
    }
}
