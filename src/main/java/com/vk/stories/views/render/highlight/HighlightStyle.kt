package com.vk.stories.views.render.highlight

import com.vk.stories.views.render.CanvasRenderer

/**
 * A shape drawn behind text, whose geometry comes from the TextLayout passed to setLayout.
 */
interface HighlightStyle : CanvasRenderer {

    fun setLayout(layout: TextLayout)

    fun setCornerRadius(radius: Float)

    fun setColor(color: Int)

    fun setAlpha(alpha: Int)

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int)

}
