/*
 * Contract for starting a sticker-pack purchase and for forwarding the activity result it depends
 * on.
 */
package com.vk.stickers.bridge

import android.content.Intent
import com.vk.dto.stickers.StickerStockItem

interface PurchaseLauncher {
    fun purchasePack(item: StickerStockItem, callback: (() -> Unit))
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
