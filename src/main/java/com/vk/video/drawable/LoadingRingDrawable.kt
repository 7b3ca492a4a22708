/*
 * Draws a ring icon that spins while the drawable's state includes state_selected and stays still
 * otherwise. onStateChange sets the rotating flag. draw turns elapsed time within a 700 ms period
 * into an angle, rotates around the centre of the bounds, and keeps asking for redraws while
 * rotating. Alpha is delegated to the inner ring drawable, and a fully transparent ring is not
 * drawn at all.
 */
package com.vk.video.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.support.v4.content.ContextCompat

import sova.x.R

class LoadingRingDrawable(context: Context) : Drawable() {

    private var ringDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_progress_ring_12)
    private var rotating: Boolean = false
    private var startTime: Long = 0L

    override fun draw(canvas: Canvas) {
        ringDrawable?.let {
            if (it.alpha == 0) return
            canvas.save()
            if (rotating) {
                val currentPoint = SystemClock.elapsedRealtime()
                // Once more than 700 ms have passed, the period restarts, so the angle stays
                // within 0 to 360 degrees; for example, 350 ms elapsed gives 180 degrees.
                if (currentPoint - startTime > ROTATION_PERIOD_MS) {
                    startTime = currentPoint
                }
                val degrees = (currentPoint - startTime) / ROTATION_PERIOD_MS.toFloat() * 360f
                canvas.rotate(degrees, bounds.width() / 2f, bounds.height() / 2f)
            }
            it.bounds = bounds
            it.draw(canvas)
            canvas.restore()

            // Invalidating from inside draw schedules the next frame, so the spin keeps going for
            // as long as the state is selected.
            if (rotating) {
                invalidateSelf()
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        ringDrawable?.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int {
        return ringDrawable?.alpha ?: 0
    }

    override fun isStateful(): Boolean {
        return true
    }

    override fun onStateChange(stateSet: IntArray): Boolean {
        rotating = false
        // Every state change recomputes the flag from scratch, so losing state_selected stops the
        // rotation.
        stateSet.forEach {
            rotating = it == android.R.attr.state_selected || rotating
        }
        return true
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    companion object {
        private const val ROTATION_PERIOD_MS = 700L
    }
}
