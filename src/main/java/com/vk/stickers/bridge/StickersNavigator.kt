/*
 * Contract for opening sticker screens: one sticker's details, a pack, the sticker manager and the
 * store.
 */
package com.vk.stickers.bridge

import android.app.Activity
import android.content.Context
import com.vk.dto.stickers.StickerStockItem

interface StickersNavigator {
    fun openStickerDetails(stickerId: Int, from: String, activity: Activity)

    fun openStickerPack(context: Context, pack: StickerStockItem)

    fun openStickerManager(context: Context, openedFrom: String)
    fun openStickerStore(context: Context, usersIds: List<Int>)
}
