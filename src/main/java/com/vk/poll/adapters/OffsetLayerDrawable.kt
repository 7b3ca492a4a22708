/*
 * Layer drawable that draws its layers shifted 2 dp right and 1 dp down; save and restore keep the
 * shift from reaching later drawing on the same canvas.
 */
package com.vk.poll.adapters

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import com.vk.core.util.Screen

class OffsetLayerDrawable(private val drawable: Drawable?, drawables: Array<Drawable?>) : LayerDrawable(drawables) {
    override fun draw(canvas: Canvas?) {
        if (canvas == null) return

        canvas.save()
        canvas.translate(Screen.dp(2).toFloat(), Screen.dp(1).toFloat())
        super.draw(canvas)
        canvas.restore()
    }
}
