/*
 * Base type for every profile list row. Subclasses supply a view type and build their own holder,
 * and may override span size and image URLs. Shape and divider flags are only stored here for the
 * list to read.
 */
package com.vk.profile.adapter.items

import android.view.ViewGroup
import sova.ui.holder.BaseHolder

abstract class ProfileItem {
    var imageCount = 0
    var selected = false
    abstract fun createViewHolder(parent: ViewGroup): BaseHolder<out ProfileItem>
    abstract val viewType: Int
    open val spanSize: Int = 0
    open fun getImageURL(sectionPosition: Int): String? = null

    /** The row's place in its card (ItemFlagsProvider flags): 1 middle, 2 first, 4 last, 6 alone. */
    private var shape = 0
    private var showDivider = false

    fun setShape(shape: Int) {
        this.shape = shape
    }

    fun getShape() = shape

    fun setShowDivider(showDivider: Boolean) {
        this.showDivider = showDivider
    }

    fun isShowDivider() = showDivider
}
