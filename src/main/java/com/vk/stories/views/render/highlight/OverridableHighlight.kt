package com.vk.stories.views.render.highlight

/**
 * Adds a temporary alpha that can be undone without losing the alpha set through setAlpha.
 */
interface OverridableHighlight : HighlightStyle {

    fun setOverrideAlpha(alpha: Int)

    fun clearOverrideAlpha()

}
