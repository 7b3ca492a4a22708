/*
 * Draws an image clipped by four side insets, so it can be revealed or cropped progressively.
 * setClipX and setClipY set opposite sides together and redraw; @Keep stops shrinkers removing
 * members that are only reached by name.
 */
package com.vk.photoviewer

import android.content.Context
import android.graphics.Canvas
import android.support.annotation.Keep
import android.util.AttributeSet
import com.facebook.drawee.view.SimpleDraweeView

class ClippingImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SimpleDraweeView(context, attrs, defStyleAttr) {

    @Keep
    var clipLeft: Int = 0
    @Keep
    var clipRight: Int = 0
    @Keep
    var clipTop: Int = 0
    @Keep
    var clipBottom: Int = 0

    @Keep
    fun setClipX(v: Int) {
        clipLeft = v
        clipRight = v
        invalidate()
    }

    @Keep
    fun setClipY(v: Int) {
        clipTop = v
        clipBottom = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {

        val count = canvas.save()
        // Insets are taken inward from each edge, so width 100 with clipLeft and clipRight 10
        // shows x from 10 to 90.
        canvas.clipRect(clipLeft, clipTop, width - clipRight, height - clipBottom)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }
}
