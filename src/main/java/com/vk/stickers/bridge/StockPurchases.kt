package com.vk.stickers.bridge

import com.vk.dto.stickers.StickerStockItem

/**
 * Purchase bookkeeping that the stickers package delegates to the host app.
 */
interface StockPurchases {
    fun saveStickerPacks(packs: Collection<StickerStockItem>)
    fun hasPurchases(): Boolean
    /**
     * True while in-app payments cannot be made here; packs sold through them are then unavailable.
     */
    fun isInAppBlocked(): Boolean
}
