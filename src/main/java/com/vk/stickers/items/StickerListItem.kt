/*
 * Single sticker cell; every field except stockItemId is nullable, and stockItemId alone supplies
 * the item id.
 */
package com.vk.stickers.items

import com.vk.dto.stickers.StickerItem
import com.vk.dto.stickers.StickerStockItem

data class StickerListItem(
    val sticker: StickerItem?,
    val stockItemId: Int,
    val pack: StickerStockItem?,
    val ref: String?
) : RecyclerItem() {
    override fun getSize(): Int {
        return 1
    }

    override fun getItemId(): Int {
        return stockItemId
    }

    companion object
}
