/*
 * Navigation tab entry with an optional image, unselected by default; it extends Measurable
 * directly rather than RecyclerItem.
 */
package com.vk.stickers.items

import com.vk.common.base.Measurable

data class StickerNavigationItem(
    val image: String?,
    val stickerId: Int,
    val selected: Boolean = false,
) : Measurable() {
    override fun getSize(): Int {
        return 0
    }

    companion object
}
