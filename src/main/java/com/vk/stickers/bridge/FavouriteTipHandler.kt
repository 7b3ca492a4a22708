/*
 * Decides whether the stickers favourite tip is due and builds its info bubble anchored at the
 * given rect. Both use the same hint key in HintsManager, so the check and the bubble stay tied to
 * one hint.
 */
package com.vk.stickers.bridge

import android.app.Activity
import android.graphics.Rect
import com.vk.core.util.Dismissible
import com.vk.hints.HintsManager

object FavouriteTipHandler : TipProvider {
    override val shouldShowTip: Boolean
        get() = HintsManager.hasHint("keyboard:stickers_favourite_tip")

    override fun createInfoBubble(activity: Activity, viewRect: Rect): Dismissible? {
        return HintsManager.InfoBubbleBuilder("keyboard:stickers_favourite_tip", viewRect).build(activity)
    }
}
