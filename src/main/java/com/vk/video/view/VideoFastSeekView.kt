/*
 * Draws the seek overlay shown over a video: a row of three arrows on each side, a label with the
 * seek amount, an optional tooltip, and a ripple background. The three public show methods all
 * call show. It picks the label text, starts the arrow wave on one side, sets up the background
 * and tooltip, and posts hideRunnable. hide and reset clear the overlay again. Several methods
 * share lastSeekTime through isRecentlyShown. It decides whether repeated calls add up and whether
 * the label is drawn. Changing type clears the accumulated seekSeconds.
 */
package com.vk.video.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.vk.core.ui.Font
import com.vk.core.util.Screen
import com.vk.video.drawable.TouchRippleDrawable

import me.brasavel.appkit.utils.Views
import me.brasavel.appkit.utils.Dimens

import sova.x.R
import sova.x.ViewUtils

import kotlin.math.min

class VideoFastSeekView : ViewGroup {
    /**
     * Three arrows per side share one tinted drawable instance; all start fully transparent and
     * only ArrowsAnimator makes them visible.
     */
    private val leftArrowInner = ImageView(context)
    private val leftArrowMiddle = ImageView(context)
    private val leftArrowOuter = ImageView(context)
    private val rightArrowInner = ImageView(context)
    private val rightArrowMiddle = ImageView(context)
    private val rightArrowOuter = ImageView(context)
    private val textPaint: TextPaint
    private val background: TouchRippleDrawable

    /**
     * Posted with a delay by show and scheduleHide; show and hide remove it first, so a new show
     * pushes the hide back.
     */
    private val hideRunnable = Runnable { this@VideoFastSeekView.hide() }

    /**
     * Anchors set in onLayout, at one fifth and four fifths of the width; the label and tooltip
     * are placed from them in onDraw.
     */
    private var leftX: Int = 0
    private var rightX: Int = 0
    private var centerY: Int = 0

    /**
     * Time of the last accepted show, in elapsedRealtime milliseconds.
     */
    private var lastSeekTime: Long = 0

    private var backAnimator: ArrowsAnimator? = null
    private var forwardAnimator: ArrowsAnimator? = null

    /**
     * Set only when the label length changes, which forces onDraw to measure it again and
     * recompute textX; a label of the same length keeps its old width and position.
     */
    private var textChanged: Boolean = false
    private var text: String? = null
    /**
     * Cached label x; null means onDraw computes it again on the next frame.
     */
    private var textX: Float? = null
    private var textWidth: Float = 0.toFloat()
    /**
     * Side of the previous show; show compares it with the new side before overwriting it at the
     * end.
     */
    private var rewind: Boolean = false
    private var tooltipLayout: StaticLayout? = null
    private var tooltipX: Float? = null

    /**
     * For tap and button shows, the accumulated total in steps of 10; for SEEK, the absolute seek
     * amount.
     */
    private var seekSeconds: Int = 0

    private var pending: Boolean = false

    private var type = Type.NONE
    private var fromTap: Boolean = false

    var callback: HideListener? = null

    /**
     * True for 700 ms after lastSeekTime; e.g. a second call 500 ms after the first still counts
     * as a repeat.
     */
    private val isRecentlyShown: Boolean
        get() = SystemClock.elapsedRealtime() - lastSeekTime < 700

    interface HideListener {
        fun onHide()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        leftArrowInner.alpha = 0f
        leftArrowMiddle.alpha = 0f
        leftArrowOuter.alpha = 0f
        rightArrowInner.alpha = 0f
        rightArrowMiddle.alpha = 0f
        rightArrowOuter.alpha = 0f

        leftArrowInner.rotation = 180f
        leftArrowMiddle.rotation = 180f
        leftArrowOuter.rotation = 180f

        val arrowColor = ContextCompat.getColor(context, android.R.color.white)
        val arrowDrawable = ContextCompat.getDrawable(context, R.drawable.ic_fast_forward_arrow)?.let { drawable ->
            DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, arrowColor) }
        }

        leftArrowInner.setImageDrawable(arrowDrawable)
        leftArrowMiddle.setImageDrawable(arrowDrawable)
        leftArrowOuter.setImageDrawable(arrowDrawable)
        rightArrowInner.setImageDrawable(arrowDrawable)
        rightArrowMiddle.setImageDrawable(arrowDrawable)
        rightArrowOuter.setImageDrawable(arrowDrawable)

        addView(leftArrowInner, ARROW_SIZE, ARROW_SIZE)
        addView(leftArrowMiddle, ARROW_SIZE, ARROW_SIZE)
        addView(leftArrowOuter, ARROW_SIZE, ARROW_SIZE)

        addView(rightArrowInner, ARROW_SIZE, ARROW_SIZE)
        addView(rightArrowMiddle, ARROW_SIZE, ARROW_SIZE)
        addView(rightArrowOuter, ARROW_SIZE, ARROW_SIZE)

        textPaint = TextPaint()
        textPaint.color = arrowColor
        textPaint.isAntiAlias = true
        textPaint.textSize = Dimens.dp(16f).toFloat()
        textPaint.typeface = Font.Regular.getTypeface()

        // ViewGroup skips onDraw unless this flag is cleared, and onDraw draws the label, tooltip
        // and dimming.
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        background = TouchRippleDrawable(context)
        setBackground(background)
    }

    /**
     * The view's own size comes from the default measurement; each arrow is forced to exactly
     * ARROW_SIZE square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val arrowSpec = View.MeasureSpec.makeMeasureSpec(ARROW_SIZE, View.MeasureSpec.EXACTLY)
        leftArrowInner.measure(arrowSpec, arrowSpec)
        leftArrowMiddle.measure(arrowSpec, arrowSpec)
        leftArrowOuter.measure(arrowSpec, arrowSpec)
        rightArrowInner.measure(arrowSpec, arrowSpec)
        rightArrowMiddle.measure(arrowSpec, arrowSpec)
        rightArrowOuter.measure(arrowSpec, arrowSpec)
    }

    /**
     * Example: width 1000 gives leftX 200 and rightX 800; each arrow is centred one step of
     * ARROW_SIZE plus ARROW_SPACING apart, with the outer arrow farthest from the middle of the
     * view and the inner arrow nearest to it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        centerY = (bottom - top) / 2
        leftX = (right - left) / 5
        rightX = leftX * 4

        val x = rightArrowInner.measuredWidth / 2
        val y = rightArrowInner.measuredHeight / 2
        val space = ARROW_SIZE + ARROW_SPACING

        leftArrowOuter.layout(leftX - x - space, centerY - y, leftX + x - space, centerY + y)
        leftArrowMiddle.layout(leftX - x, centerY - y, leftX + x, centerY + y)
        leftArrowInner.layout(leftX - x + space, centerY - y, leftX + x + space, centerY + y)

        rightArrowInner.layout(rightX - x - space, centerY - y, rightX + x - space, centerY + y)
        rightArrowMiddle.layout(rightX - x, centerY - y, rightX + x, centerY + y)
        rightArrowOuter.layout(rightX - x + space, centerY - y, rightX + x + space, centerY + y)
    }

    override fun onDraw(canvas: Canvas) {
        // Dim the content while the tooltip is visible
        if (tooltipLayout != null) {
            canvas.drawColor(0x99000000.toInt())
        }

        // The label is drawn only within the 700 ms window of the last show; the tooltip below has
        // no such check.
        if (isRecentlyShown) {
            val s = text
            if (s != null) {
                if (textChanged || textWidth == 0f) {
                    textChanged = false
                    textX = null
                    textWidth = textPaint.measureText(s, 0, s.length)
                }

                val x: Float
                // Baseline sits under the arrows: centerY plus TEXT_MARGIN plus half an arrow
                // height.
                val y = (centerY + TEXT_MARGIN + rightArrowInner.height / 2).toFloat()
                if (textX == null) {
                    // When rewind is true the label is centred on rightX, but clamped so its right
                    // end stays TEXT_MARGIN from the edge; e.g. width 1000, rightX 800, textWidth
                    // 100, margin 60 gives min(750, 840) = 750.
                    x = if (rewind) {
                        min(rightX - textWidth / 2, canvas.width - textWidth - TEXT_MARGIN)
                    } else {
                        leftX - textWidth / 2
                    }
                    textX = x
                } else {
                    x = textX!!
                }

                val length = s.length
                canvas.drawText(s, 0, length, x, y, textPaint)
            }
        }

        val t = tooltipLayout
        if (t != null) {
            canvas.save()

            // The tooltip sits beside the label on the side toward the centre, TOOLTIP_GAP away;
            // only the first computed x is kept, so a later width change does not move it.
            val x: Float = if (rewind) {
                rightX - textWidth / 2 - TOOLTIP_GAP - t.width
            } else {
                leftX + textWidth / 2 + TOOLTIP_GAP
            }

            if (tooltipX == null) {
                tooltipX = x
            }

            // Vertically centred on the arrow row.
            val y = centerY - t.height / 2f
            canvas.translate(tooltipX!!, y.toFloat())
            t.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Each quick repeat on the same side adds 10 to the label.
     */
    fun showButton(rewind: Boolean, tooltip: Boolean) {
        fromTap = false
        show(rewind, null, null, tooltip || pending, Type.BUTTON)
    }

    fun showSeek(rewind: Boolean, time: Int) {
        fromTap = false
        show(rewind, null, time, false, Type.SEEK)
    }

    /**
     * fromTap stays true until a button or seek show clears it, and isTapShowing reads it.
     */
    fun showTap(rewind: Boolean, fromPoint: PointF?) {
        fromTap = true
        show(rewind, fromPoint, null, false, Type.TAP)
    }

    private fun show(rewind: Boolean, fromPoint: PointF?, totalSeekMs: Int?, showTooltip: Boolean, type: Type) {
        pending = false

        // A change of type restarts the count from zero.
        seekSeconds = if (type == this.type) seekSeconds else 0
        this.type = type

        val oldString = text
        val newString = if (totalSeekMs == null) {
            // Example: three calls on one side, each within 700 ms of the last, show 10, 20, 30;
            // switching side or waiting longer restarts at 10. this.rewind still holds the
            // previous side here.
            seekSeconds = if (isRecentlyShown && this.rewind == rewind) seekSeconds + 10 else 10
            resources.getString(R.string.n_seconds, seekSeconds)
        } else {
            val totalSeek = Math.abs(totalSeekMs)
            // Seeks that are too short are not displayed
            if (totalSeek < 30) {
                ViewUtils.removeCallbacks(hideRunnable)
                reset()
                return
            } else {
                totalSeekMs.let { seekSeconds = Math.abs(it) }
                when {
                    seekSeconds < 60 -> resources.getString(R.string.n_sec, seekSeconds)
                    // Seconds are rounded down to tens; e.g. 125 gives 2 and 0, and 3725 gives 1
                    // hour and 2 minutes.
                    seekSeconds < 3600 -> resources.getString(R.string.n_mins_secs, seekSeconds / 60, (seekSeconds % 60) / 10 * 10)
                    else -> resources.getString(R.string.n_hours_mins, seekSeconds / 3600, seekSeconds / 60 % 60)
                }
            }
        }

        this.text = newString
        textChanged = oldString == null || oldString.length != newString.length
        lastSeekTime = SystemClock.elapsedRealtime()

        Views.setVisibility(this, View.VISIBLE)

        // Only one side animates at a time; the other side's animator is cancelled, its arrows are
        // hidden, and it is dropped, so it is rebuilt on its next use.
        if (rewind) {
            if (backAnimator == null) {
                backAnimator = ArrowsAnimator(true)
            }

            backAnimator?.run()
            forwardAnimator?.resetAlpha()
            forwardAnimator = null
        } else {
            if (forwardAnimator == null) {
                forwardAnimator = ArrowsAnimator(false)
            }

            forwardAnimator?.run()
            backAnimator?.resetAlpha()
            backAnimator = null
        }

        // The background gets a stronger maximum alpha, 150 instead of 50, while a tooltip is
        // requested or already shown.
        val needAlpha = showTooltip || tooltipLayout != null
        background.setMaxAlpha(if (needAlpha) 150 else 50)
        background.show(fromPoint, rewind, type == Type.SEEK)

        // This must run before this.rewind is updated below, or the side change is missed.
        if (this.rewind != rewind) {
            textX = null
        }

        // The tooltip is rebuilt only when it is asked for and either none exists or the side has
        // changed; its text is aligned toward the label.
        if (showTooltip && (this.rewind != rewind || tooltipLayout == null)) {
            tooltipX = null
            tooltipLayout = StaticLayout(context.getString(R.string.video_fast_seek_tooltip), textPaint, TOOLTIP_WIDTH,
                    if (rewind) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL,
                    1f, 0f, false)
        }

        // SEEK shows never hide on their own and need hide or scheduleHide; other types hide after
        // 2500 ms with a tooltip, 1000 ms without.
        ViewUtils.removeCallbacks(hideRunnable)
        if (type != Type.SEEK) {
            ViewUtils.postDelayed(hideRunnable, if (showTooltip) 2500L else 1000L)
        }
        this.rewind = rewind

        invalidate()
    }

    fun isTapShowing(): Boolean {
        return fromTap && isRecentlyShown
    }

    /**
     * Only non-SEEK displays notify the callback; in both cases everything is cleared through
     * reset.
     */
    fun hide() {
        ViewUtils.removeCallbacks(hideRunnable)

        if (type != Type.SEEK) {
            callback?.onHide()
        }
        reset()
    }

    /**
     * Needed to end a SEEK display, since show posts no hide for that type.
     */
    fun scheduleHide() {
        ViewUtils.postDelayed(hideRunnable, 1000L)
    }

    /**
     * Clearing tooltipLayout also stops the dimming in onDraw; type is kept, so the next show of
     * the same type starts from a seekSeconds of zero.
     */
    private fun reset() {
        Views.setVisibility(this, View.GONE)
        background.release()

        tooltipLayout = null
        tooltipX = null
        textX = null
        seekSeconds = 0
    }

    /**
     * Each arrow fades in over 100 ms after a delay of 0, 200 or 400 ms, inner to outer, then
     * waits 200 ms and fades out over 200 ms; the outer arrow finishes after 900 ms.
     */
    private inner class ArrowsAnimator internal constructor(private val rightSide: Boolean) : Runnable {
        private val animatorSet: AnimatorSet = AnimatorSet()

        init {
            animatorSet.playTogether(createFade(if (rightSide) rightArrowInner else leftArrowInner, 0),
                    createFade(if (rightSide) rightArrowMiddle else leftArrowMiddle, 200),
                    createFade(if (rightSide) rightArrowOuter else leftArrowOuter, 400))
        }

        fun resetAlpha() {
            animatorSet.cancel()
            (if (rightSide) rightArrowInner else leftArrowInner).alpha = 0f
            (if (rightSide) rightArrowMiddle else leftArrowMiddle).alpha = 0f
            (if (rightSide) rightArrowOuter else leftArrowOuter).alpha = 0f
        }

        override fun run() {
            // A wave already running is left to finish rather than restarted, so rapid repeats do
            // not cut it short.
            if (!animatorSet.isStarted) {
                animatorSet.start()
            }
        }

        private fun createFade(view: View, delay: Long): Animator {
            val fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f)
            fadeIn.duration = 100
            fadeIn.startDelay = delay

            val fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f)
            fadeOut.duration = 200
            fadeOut.startDelay = 200

            val animatorSet = AnimatorSet()
            animatorSet.playSequentially(fadeIn, fadeOut)

            return animatorSet
        }
    }

    companion object {
        /**
         * Pixel sizes converted once from dp when the class loads.
         */
        private val ARROW_SIZE = Screen.dp(16)
        private val ARROW_SPACING = Screen.dp(2)
        private val TEXT_MARGIN = Screen.dp(20).toFloat()
        private val TOOLTIP_WIDTH = Screen.dp(160)
        private val TOOLTIP_GAP = Screen.dp(32)

        /**
         * NONE is only the starting value, so the first show always counts as a change of type.
         */
        enum class Type {
            TAP, BUTTON, SEEK, NONE
        }
    }
}
