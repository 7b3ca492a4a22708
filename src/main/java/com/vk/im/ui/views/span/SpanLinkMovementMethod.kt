/*
 * Replaces a TextView's link touch handling so that clickable spans report taps and long presses
 * to listeners. A down event over a span marks it as pressed. If the span is a FlagClickableSpan,
 * it is highlighted through its active flag, and a long-press runnable is scheduled. An up event
 * over the same span clears the press and calls the click listener. If the runnable runs first, it
 * calls the long-press listener and flags that the next up must not click. Cancel events and down
 * or up events off every span clear the press and fall through to LinkMovementMethod.
 */
package com.vk.im.ui.views.span

import android.os.Handler
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * Invalidation, sound and haptic calls, and the view passed to listeners, all use this view, not
 * the one given to onTouchEvent.
 */
class SpanLinkMovementMethod(private val textView: TextView) : LinkMovementMethod() {

    private var clickListener: OnSpanClickListener? = null
    private var longPressListener: SpanClickAction? = null

    /**
     * Created without a looper argument, so it posts to the looper of the thread that creates this
     * object.
     */
    private val handler = Handler()
    /**
     * Null when no press is in progress, including right after a long press fires.
     */
    private var pressedSpan: ClickableSpan? = null
    /**
     * Reset by the next down over a span or by any cancelPress.
     */
    private var longPressFired = false
    /**
     * With a 500 ms system timeout, the long press fires after 450 ms.
     */
    private val longPressTimeout = (ViewConfiguration.getLongPressTimeout() - 50).toLong()
    private val longPressRunnable = LongPressRunnable()

    fun setOnSpanClickListener(listener: OnSpanClickListener?) {
        clickListener = listener
    }

    fun setOnLongPressListener(listener: SpanClickAction?) {
        longPressListener = listener
    }

    /**
     * Ends a press at any point: removes the highlight, drops the pending long press by clearing
     * all handler callbacks, and forgets the span.
     */
    private fun cancelPress() {
        val ps = pressedSpan
        if (ps is FlagClickableSpan) {
            ps.active = false
            textView.invalidate()
        }
        handler.removeCallbacksAndMessages(null)
        pressedSpan = null
        longPressFired = false
    }

    override fun onTouchEvent(view: TextView, text: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            val span = findClickableSpan(view, text, event)
            if (span != null) {
                // Drop a previous press that never got UP or CANCEL.
                pressedSpan?.let { cancelPress() }
                if (span is FlagClickableSpan) {
                    span.active = true
                    textView.invalidate()
                }
                // The long press fires if the span is still held after the timeout.
                handler.postDelayed(longPressRunnable, longPressTimeout)
                pressedSpan = span
                longPressFired = false
                // The consumed down never reaches LinkMovementMethod.
                return true
            } else {
                cancelPress()
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            val span = findClickableSpan(view, text, event)
            if (span != null) {
                // The span's own onClick runs on every UP over a span except after a long press,
                // even with no tracked press.
                if (!longPressFired) span.onClick(view)

                // pressedSpan is already null once the long press has fired, so no click runs
                // then.
                if (pressedSpan != null) {
                    // Released over a different span: the press ends without calling the listener,
                    // although that span's onClick has already run.
                    if (pressedSpan !== span) {
                        cancelPress()
                    } else if (!longPressFired) {
                        // Clear the pressed state before the listener is invoked.
                        (pressedSpan as? FlagClickableSpan)?.let {
                            it.active = false
                            textView.invalidate()
                        }

                        // Without a click listener, no sound plays, but the press is still cleared
                        // below.
                        clickListener?.let {
                            textView.playSoundEffect(SoundEffectConstants.CLICK)
                            it.onSpanClick(textView, pressedSpan!!)
                        }

                        // Removing callbacks here keeps the long press from firing after the
                        // click.
                        handler.removeCallbacksAndMessages(null)
                        pressedSpan = null
                        longPressFired = false
                    }
                }
                // Every up over a span is consumed, whether or not a press was tracked.
                return true
            } else {
                cancelPress()
            }
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelPress()
        }
        // Move events and all unconsumed cases reach LinkMovementMethod's own handling.
        return super.onTouchEvent(view, text, event)
    }

    /**
     * Finds single (one) ClickableSpan at position given in [MotionEvent.getX] and [MotionEvent.getY]
     */
    private fun findClickableSpan(
            widget: TextView,
            buffer: Spannable,
            event: MotionEvent
    ): ClickableSpan? {
        // Converts the touch point into layout coordinates; for example, x 120 with 16 left
        // padding and no scroll gives 104.
        var x = event.x.toInt()
        var y = event.y.toInt()
        x -= widget.totalPaddingLeft
        y -= widget.totalPaddingTop
        x += widget.scrollX
        y += widget.scrollY

        val layout = widget.layout
        val line = layout.getLineForVertical(y)
        // The nearest offset on that line, so a touch past a line's end maps to the line's last
        // offset.
        val off = layout.getOffsetForHorizontal(line, x.toFloat())
        val spansArray = buffer.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
        // When several spans cover the offset, only the first one is used.
        return if (spansArray.isNotEmpty()) {
            spansArray[0]
        } else {
            null
        }
    }

    /**
     * Runs after the timeout unless an up, a cancel or a new press has removed it first.
     */
    private inner class LongPressRunnable : Runnable {
        override fun run() {
            triggerLongPress(this@SpanLinkMovementMethod)
        }
    }

    companion object {
        /**
         * Without a long-press listener, the press still ends and longPressFired is still set, so
         * the next up over a span skips the click silently.
         */
        fun triggerLongPress(movementMethod: SpanLinkMovementMethod) {
            (movementMethod.pressedSpan as? FlagClickableSpan)?.let {
                it.active = false
                movementMethod.textView.invalidate()
            }
            movementMethod.longPressListener?.let {
                movementMethod.textView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                it.onSpanClick(movementMethod.textView, movementMethod.pressedSpan!!)
            }
            // Clearing pressedSpan makes the up handler skip its pressed-span branch.
            movementMethod.handler.removeCallbacksAndMessages(null)
            movementMethod.pressedSpan = null
            movementMethod.longPressFired = true
        }
    }
}
