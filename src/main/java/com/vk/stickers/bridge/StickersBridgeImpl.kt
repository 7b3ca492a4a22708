/*
 * Wires each bridge member to a singleton implementation; only the purchase launcher is built per
 * call, because it needs an Activity.
 */
package com.vk.stickers.bridge

import android.app.Activity

/**
 * [StickersBridge] implementation backed by the application's fragments and managers.
 */
object StickersBridgeImpl : StickersBridge {
    override val stockPurchases: StockPurchases
        get() = StockPurchasesImpl
    override val navigator: StickersNavigator
        get() = StickersNavigatorImpl
    override val authState: AuthStateProvider
        get() = AccountStateHandler
    override val tipProvider: TipProvider
        get() = FavouriteTipHandler

    /**
     * Every call returns a new launcher with its own PurchasesManager, so callers should keep the
     * instance they got.
     */
    override fun getPurchaseLauncher(activity: Activity): PurchaseLauncher {
        return PurchaseLauncherImpl(activity)
    }
}
