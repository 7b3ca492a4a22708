package com.vk.stickers.bridge

import android.app.Activity
import android.graphics.Rect
import com.vk.core.util.Dismissible

/**
 * The returned handle lets the caller dismiss the bubble anchored at viewRect; null when no tip was shown.
 */
interface TipProvider {
    fun createInfoBubble(activity: Activity, viewRect: Rect): Dismissible?
    val shouldShowTip: Boolean
}
