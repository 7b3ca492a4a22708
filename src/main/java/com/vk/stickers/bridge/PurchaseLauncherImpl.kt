/*
 * Adapts a PurchasesManager, built from the given activity, to the PurchaseLauncher contract.
 * purchasePack hands the item to that manager along with a listener that wraps the caller's
 * callback. handleActivityResult passes the activity's result arguments unchanged to the same
 * manager instance, so results must reach the launcher that started the purchase.
 */
package com.vk.stickers.bridge

import android.app.Activity
import android.content.Intent
import com.vk.dto.stickers.StickerStockItem
import sova.x.data.PurchasesManager

class PurchaseLauncherImpl(activity: Activity) : PurchaseLauncher {
    private val purchases = PurchasesManager<StickerStockItem>(activity)

    override fun purchasePack(item: StickerStockItem, callback: () -> Unit) {
        purchases.purchase(item, PurchaseCallback(callback))
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        purchases.onActivityResult(requestCode, resultCode, data)
    }


    // Runs the callback whether the purchase succeeded or failed.
    private class PurchaseCallback(private val callback: () -> Unit) :
        PurchasesManager.PurchaseListener {
        override fun onPurchased(item: Any?) = callback.invoke()

        override fun onPurchaseFailed(item: Any?) = callback.invoke()
    }
}
