/*
 * Purchase row for a pack, identified by the pack's own id.
 */
package com.vk.stickers.items

import com.vk.dto.stickers.StickerStockItem

data class StickerBuyItem(val pack: StickerStockItem) : RecyclerItem() {
    companion object {}
    override fun getItemId(): Int {
        return pack.id
    }

    override fun getSize(): Int {
        return 2
    }
}
