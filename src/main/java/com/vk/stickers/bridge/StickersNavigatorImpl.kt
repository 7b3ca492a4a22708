/*
 * Routes sticker navigation requests to the app's sticker fragments. Details by sticker id go
 * through showAndActivate with a fixed true flag and need an Activity. A pack, the manager and the
 * store open from a plain Context. The store is assembled with a builder that receives the given
 * user ids through setGiftUsersIds before it opens.
 */
package com.vk.stickers.bridge

import android.app.Activity
import android.content.Context
import com.vk.dto.stickers.StickerStockItem
import sova.x.fragments.stickers.StickerManagerFragment
import sova.x.fragments.stickers.StickerStoreFragment
import sova.x.fragments.stickers.StickersDetailsFragment

object StickersNavigatorImpl : StickersNavigator {
    override fun openStickerDetails(stickerId: Int, from: String, activity: Activity) {
        StickersDetailsFragment.showAndActivate(stickerId, from, activity, true)
    }

    override fun openStickerPack(context: Context, pack: StickerStockItem) {
        StickersDetailsFragment.show(pack, context)
    }

    override fun openStickerManager(context: Context, openedFrom: String) {
        StickerManagerFragment.show(context, openedFrom)
    }

    override fun openStickerStore(context: Context, usersIds: List<Int>) {
        StickerStoreFragment
            .Builder(context)
            .setGiftUsersIds(usersIds)
            .open(context)
    }
}
