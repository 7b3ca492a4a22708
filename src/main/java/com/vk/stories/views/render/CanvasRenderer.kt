package com.vk.stories.views.render

import android.graphics.Canvas

/**
 * Anything that paints itself onto a Canvas supplied by the caller.
 */
interface CanvasRenderer {

    fun draw(canvas: Canvas)

}
