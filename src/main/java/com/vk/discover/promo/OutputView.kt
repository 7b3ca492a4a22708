/*
 * A plain view whose background is a PromoDrawable, with the view set as the drawable's callback,
 * and each public method forwards pager events to that drawable. In edit mode no drawable is
 * created, so every call does nothing and returns null.
 */
package com.vk.discover.promo

import android.content.Context
import android.util.AttributeSet
import android.view.View

class OutputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private var carousel: PromoDrawable? = null

    init {
        if (!isInEditMode) {
            carousel = PromoDrawable(context)
            carousel?.callback = this
            background = carousel
        }
    }

    fun setOrientation(orientation: Int) = carousel?.setOrientation(orientation)

    fun selectPage(page: Int) = carousel?.setPageIndex(page)

    fun setPageScroll(currentPage: Int, offset: Float) = carousel?.setStage(currentPage, offset)

    fun setScrollState(state: Int) = carousel?.handleStateChange(state)

    fun release() = carousel?.reset()
}
