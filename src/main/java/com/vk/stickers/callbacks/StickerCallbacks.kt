package com.vk.stickers.callbacks

import com.vk.dto.stickers.StickerItem
import com.vk.dto.stickers.StickerStockItem

interface StickerCallbacks {
    fun onStickerClicked(item: StickerItem)
    fun onStockIdSelected(stockId: Int)
    fun onPackSelected(pack: StickerStockItem)
    /**
     * ref is non-null here, though StickerListItem.ref is nullable. pack is null when only the id is known (long tap, a recent or favorite sticker).
     */
    fun onPackOpened(buyBtnId: Int, pack: StickerStockItem?, ref: String)
}
