/*
 * Backs StockPurchases with static InappUtils and PurchasesManager calls; in-app purchasing counts
 * as blocked exactly when billing is reported unavailable.
 */
package com.vk.stickers.bridge

import com.vk.core.utils.InappUtils
import com.vk.dto.stickers.StickerStockItem
import sova.x.data.PurchasesManager

object StockPurchasesImpl : StockPurchases {
    override fun saveStickerPacks(packs: Collection<StickerStockItem>) {
        InappUtils.submitInappItems(packs)
    }

    override fun hasPurchases(): Boolean {
        return PurchasesManager.hasPurchases()
    }

    override fun isInAppBlocked(): Boolean {
        return !PurchasesManager.isBillingAvailable()
    }
}
