/*
 * Draws an optional drawable over a FrameLayout's children, read from the OverlayView styleable
 * attributes at construction. On every draw, dispatchDraw sizes the overlay from the view padding,
 * the background's padding or the overlay insets, then draws it after the children. The view
 * registers itself as the drawable's callback and forwards drawable state and hotspot changes to
 * it. This lets stateful or animated overlays redraw together with the view.
 */
package com.vk.common.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

import com.vk.core.util.ContextUtils

import sova.x.StyleableResources

class OverlayFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var overlay: Drawable? = null
    private var fillBounds: Boolean = false
    private var matchBackgroundPadding: Boolean = false

    private var overlayLeft: Int = 0
    private var overlayTop: Int = 0
    private var overlayRight: Int = 0
    private var overlayBottom: Int = 0

    init {
        applyAttributes(attrs, defStyleAttr)
    }

    private fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        var a: TypedArray? = null
        try {
            a = context.obtainStyledAttributes(attrs, StyleableResources.Styleable.OverlayView, defStyleAttr, 0)

            // OverlayView indices: 1 overlay drawable, 3 fill bounds, 2 match background padding
            a?.getResourceId(1, 0)?.let {
                // Goes through setOverlay so the drawable's callback is attached to this view.
                setOverlay(ContextUtils.getDrawableCompat(context, it))
            }

            fillBounds = a?.getBoolean(3, fillBounds) ?: fillBounds
            matchBackgroundPadding = a?.getBoolean(2, matchBackgroundPadding) ?: matchBackgroundPadding
        } finally {
            a?.recycle()
        }
        setWillNotDraw(false)
    }

    /**
     * Detaches the old drawable's callback before the swap so it can no longer invalidate this
     * view, then attaches the new one.
     */
    private fun setOverlay(drawable: Drawable?) {
        overlay?.callback = null
        overlay = drawable
        overlay?.callback = this
        invalidate()
    }

    override fun drawableHotspotChanged(x: Float, y: Float) {
        super.drawableHotspotChanged(x, y)

        // setHotspot needs API 21, and it lets a ripple-style overlay start from the touch point.
        if (Build.VERSION.SDK_INT >= 21 && getOverlay() != null) {
            overlay?.run {
                setHotspot(x, y)
            }
        }
    }

    /**
     * Inside canvas?.run, width and height resolve to the canvas size, while the padding values
     * come from the view. For example, with fillBounds, a 100 px wide canvas and 8 px side
     * padding, the bounds run from 8 to 92.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        overlay?.run {
            canvas?.run {
                if (fillBounds) {
                    setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
                } else if (matchBackgroundPadding) {
                    val padding = Rect()
                    background?.run {
                        // If the background reports no padding, or there is no background, the
                        // Rect stays zero and the overlay covers the whole area.
                        if (!getPadding(padding)) {
                            padding.set(0, 0, 0, 0)
                        }
                    }
                    setBounds(padding.left, padding.top, width - padding.right, height - padding.bottom)
                } else {
                    // The overlay insets are never changed here and start at 0, so this default
                    // case spans the full canvas.
                    setBounds(overlayLeft, overlayTop, width - overlayRight, height - overlayBottom)
                }
                draw(this)
            }
        }
    }

    /**
     * Accepting the overlay lets its invalidateDrawable calls and animations redraw this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean {
        return super.verifyDrawable(who) || who == overlay
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        // Copies the view's drawable state, such as pressed or focused, into a stateful overlay,
        // and postInvalidate redraws it with the new state.
        overlay?.run {
            if (isStateful) {
                state = drawableState
                postInvalidate()
            }
        }
    }
}
