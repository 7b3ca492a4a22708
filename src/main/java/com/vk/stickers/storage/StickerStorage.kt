/*
 * Contract for a sticker list kept in memory, pushed to observers, cached on disk, refreshed from
 * the server and released on clear.
 */
package com.vk.stickers.storage

import com.vk.dto.stickers.StickerItem
import io.reactivex.Observable

/**
 * Cached list of stickers.
 */
interface StickerStorage {

    fun observeStickers(): Observable<List<StickerItem>>

    fun getStickers(): List<StickerItem>

    fun restoreFromCache()

    fun loadStickers(onLoaded: () -> Unit)

    fun addSticker(sticker: StickerItem)

    fun removeSticker(sticker: StickerItem)

    fun release()

}
