/*
 * Line count, per-line bounds and text, plus spacing and multiplier, for highlights.
 */
package com.vk.stories.views.render.highlight

import android.graphics.Rect

interface TextLayout {

    val lineCount: Int

    fun getLineBounds(line: Int, bounds: Rect)

    fun getLineText(line: Int): String

    val lineSpacing: Float

    val multiplier: Float

}
