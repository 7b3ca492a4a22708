/*
 * Single entry point the stickers package uses for purchases, navigation, auth state and tips.
 */
package com.vk.stickers.bridge

import android.app.Activity

interface StickersBridge {
    val stockPurchases: StockPurchases
    fun getPurchaseLauncher(activity: Activity): PurchaseLauncher
    val navigator: StickersNavigator
    val authState: AuthStateProvider
    val tipProvider: TipProvider
}
