/*
 * Turns horizontal drags on one view into a swipe-to-dismiss gesture, while still delivering taps
 * and long presses as clicks. Raw touch events reach onTouch, which moves the view with the finger
 * once the touch slop is passed, samples velocity, and on release either flings the view
 * off-screen or animates it back to zero. A shared state machine gates these moves, and
 * animateTo's end handler picks the settle and dismiss callbacks. Each event is then passed on to
 * a gesture detector that calls back into this class's click handlers. Instances are built only
 * through Builder.attachTo, which also installs the listener on the view.
 */
package com.vk.music.headset.notification

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.PointF
import android.support.v4.view.GestureDetectorCompat
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

/**
 * Acts as both the view's touch listener and its gesture detector's listener, so one object
 * handles drag, fling, click and long-press for the same view.
 */
class SwipeDismissListener private constructor(
    private val view: View,
    private val settleCallback: (View) -> Unit,
    private val touchDownCallback: (MotionEvent) -> Unit,
    private val touchUpCallback: (MotionEvent) -> Unit,
    private val dismissCallback: (View) -> Unit,
    private val touchSlopScale: Float,
    private val dismissFraction: Float
) : GestureDetector.SimpleOnGestureListener(),
    View.OnTouchListener {

    /**
     * Created fresh on each ACTION_DOWN and recycled and nulled on ACTION_UP or ACTION_CANCEL. It
     * only receives moves made after the slop is passed.
     */
    private var velocityTracker: VelocityTracker? = null
    private val viewConfig: ViewConfiguration = ViewConfiguration.get(view.context)
    private val sequencer: StateMachine = StateMachine()
    private var downPoint: PointF = PointF(0f, 0f)

    private val gestureDetector: GestureDetectorCompat = GestureDetectorCompat(view.context, this)

    companion object {

        @JvmStatic
        fun newBuilder(): SwipeDismissListener.Builder {
            return Builder()
        }

    }

    override fun onLongPress(e: MotionEvent) {
        this.view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        this.view.performLongClick()
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        this.view.performClick()
        return true
    }

    /**
     * Returning true from onDown lets the detector keep tracking the sequence, so onSingleTapUp
     * and onLongPress can fire later.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                this.velocityTracker?.recycle()
                this.velocityTracker = VelocityTracker.obtain()
                this.downPoint.x = e.x
                this.downPoint.y = e.y
                // Keeps a scrolling parent from taking over the gesture during a swipe. It is
                // released again on ACTION_UP or ACTION_CANCEL.
                view.parent?.requestDisallowInterceptTouchEvent(true)
                this.touchDownCallback(e)
            }
            MotionEvent.ACTION_MOVE -> {
                val dX: Float = e.x - this.downPoint.x
                val dY: Float = e.y - this.downPoint.y

                // Squared distances are compared, so no square root is needed. With a scaled slop
                // of 8 px and touchSlopScale 2, the limit is 16 px: a move of (10, 12) gives 244,
                // below 256, and is ignored.
                if (dX * dX + dY * dY > (this.viewConfig.scaledTouchSlop * this.touchSlopScale) * (this.viewConfig.scaledTouchSlop * touchSlopScale)) {
                    this.sequencer.transitionTo(HiddenState) {
                        this.view.translationX += dX
                    }
                    this.velocityTracker?.addMovement(e)
                }
            }
            MotionEvent.ACTION_UP -> {
                val width: Int = this.view.measuredWidth
                // With width 400 and dismissFraction 0.5, any translation past ±200 px counts as
                // beyond the bound. The default fraction of 1 needs a drag of the full width.
                val beyondBound: Boolean = this.view.translationX < -(width.toFloat() * this.dismissFraction) || this.view.translationX > width.toFloat() * this.dismissFraction

                this.velocityTracker?.let {
                    // Units of 1000 give velocity in pixels per second, so the fling check below
                    // needs more than 1000 px/s horizontally.
                    it.computeCurrentVelocity(1000)
                    if (!beyondBound && Math.abs(it.xVelocity) > 1000 && this.sequencer.transitionTo(ShownState)) {
                        // A target of 1.5 times the width, signed by the current drag direction,
                        // places the view fully off-screen. For example, width 400 and translation
                        // -50 give -600.
                        this.animateTo(1.5f * width * Math.signum(this.view.translationX), settle = true)
                    } else if (!beyondBound) {
                        this.sequencer.transitionTo(PendingState) {
                            this.animateTo()
                        }
                    }
                    it.recycle()
                }
                this.velocityTracker = null

                // This is checked after the velocity block, so a release beyond the bound is flung
                // off-screen even when no velocity tracker exists.
                if (beyondBound && this.sequencer.transitionTo(ShownState)) {
                    this.animateTo(1.5f * width * Math.signum(this.view.translationX), settle = true)
                }
                view.parent?.requestDisallowInterceptTouchEvent(false)
                this.touchUpCallback(e)
            }
            MotionEvent.ACTION_CANCEL -> {
                this.velocityTracker?.recycle()
                this.velocityTracker = null
                view.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Every event also reaches the detector after the swipe handling. Because onTouch always
        // returns true, this is the only way taps and long presses become performClick and
        // performLongClick.
        this.gestureDetector.onTouchEvent(e)
        return true
    }

    /**
     * Snaps the view back to zero at once, with no animation and no change to the state machine.
     */
    fun resetTranslation() {
        this.view.translationX = 0f
    }

    private fun animateTo(translation: Float = 0f, settle: Boolean = false) {
        val animator: ValueAnimator = ValueAnimator.ofFloat(this.view.translationX, translation)
        animator.duration = 250
        animator.addUpdateListener { animation ->
            this.view.translationX = animation.animatedValue as Float
        }
        animator.interpolator = FastOutLinearInInterpolator()
        animator.addListener(object : AnimatorListenerAdapter() {
            // settleCallback runs only if the machine is still in ShownState. Every finished
            // animation then moves it to DismissedState, but only an animation started with settle
            // = true calls dismissCallback.
            override fun onAnimationEnd(animation: Animator) {
                this@SwipeDismissListener.sequencer.runIfState(ShownState) {
                    this@SwipeDismissListener.settleCallback(this@SwipeDismissListener.view)
                }
                this@SwipeDismissListener.sequencer.transitionTo(DismissedState) {}
                if (settle) {
                    this@SwipeDismissListener.dismissCallback(this@SwipeDismissListener.view)
                }
            }
        })
        animator.start()
    }

    /**
     * All callbacks default to no-ops, and slop scale and dismiss fraction both default to 1.
     */
    class Builder {
        private var settleCallback: (View) -> Unit = {}
        private var touchDownCallback: (MotionEvent) -> Unit = {}
        private var touchUpCallback: (MotionEvent) -> Unit = {}
        private var dismissCallback: (View) -> Unit = {}
        private var touchSlopScale: Float = 1f
        private var dismissFraction: Float = 1f

        fun setOnSettled(callback: (View) -> Unit): Builder {
            return this.apply {
                this.settleCallback = callback
            }
        }

        fun setOnDown(callback: (MotionEvent) -> Unit): Builder {
            return this.apply {
                this.touchDownCallback = callback
            }
        }

        fun setOnUp(callback: (MotionEvent) -> Unit): Builder {
            return this.apply {
                this.touchUpCallback = callback
            }
        }

        fun setOnDismiss(callback: (View) -> Unit): Builder {
            return this.apply {
                this.dismissCallback = callback
            }
        }

        fun setSlopScale(scale: Float): Builder {
            return this.apply {
                this.touchSlopScale = scale
            }
        }

        fun setDismissFraction(fraction: Float): Builder {
            return this.apply {
                this.dismissFraction = fraction
            }
        }

        fun attachTo(view: View): SwipeDismissListener {
            val listener: SwipeDismissListener = SwipeDismissListener(view, this.settleCallback, this.touchDownCallback, this.touchUpCallback, this.dismissCallback, this.touchSlopScale, this.dismissFraction)
            // Installing the listener replaces any touch listener the view already had.
            view.setOnTouchListener(listener)
            return listener
        }
    }

}
