/*
 * Header entry with an optional title, identified by its stickerId.
 */
package com.vk.stickers.items

data class StickerHeaderItem(
    val title: String?,
    val stickerId: Int,
) : RecyclerItem() {
    override fun getSize(): Int {
        return 0
    }

    override fun getItemId(): Int {
        return stickerId
    }

    companion object
}
