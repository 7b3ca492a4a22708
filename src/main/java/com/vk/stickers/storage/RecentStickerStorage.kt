/*
 * Keeps the recently used stickers, up to 32, with the same flow as the favorites storage. Lists
 * from the cache, the server or a local change pass through a PublishSubject that updates
 * cachedStickers, and each new list is written to the cache. Unlike favorites, local adds and
 * removes are never sent to the server.
 */
package com.vk.stickers.storage

import com.vk.common.cache.CacheManager
import com.vk.core.util.RxUtils
import com.vk.dto.stickers.StickerItem
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import sova.x.api.stickers.GetRecentStickersRequest

class RecentStickerStorage : StickerStorage {
    private var cachedStickers: List<StickerItem> = ArrayList()

    private val disposables = CompositeDisposable()
    private val subject = PublishSubject.create<List<StickerItem>>()
    private val maxSize = 32

    init {
        disposables.add(subject.subscribe { setStickers(it) })
    }

    override fun observeStickers(): Observable<List<StickerItem>> = subject

    override fun getStickers(): List<StickerItem> = cachedStickers

    override fun restoreFromCache() {
        CacheManager.load<StickerItem>(TAG).subscribe {
            subject.onNext(it)
        }
    }

    /**
     * Loads the actual list from the server, caches it and then calls [onLoaded].
     */
    override fun loadStickers(onLoaded: () -> Unit) {
        disposables.add(GetRecentStickersRequest().toObservable().subscribe({
            subject.onNext(it)
            writeToPrefs(it)
            // onLoaded runs only after a successful load.
            onLoaded()
        }, RxUtils.defaultErrorLogger()))
    }

    override fun addSticker(sticker: StickerItem) {
        updateList(sticker, false)
    }

    override fun removeSticker(sticker: StickerItem) {
        updateList(sticker, true)
    }

    private fun updateList(sticker: StickerItem, removeOnly: Boolean) {
        val newList = ArrayList<StickerItem>()
        newList.addAll(cachedStickers)
        // Removing first makes an add move an existing sticker to the front instead of duplicating
        // it: [A, B, C] plus B gives [B, A, C].
        newList.remove(sticker)

        if (!removeOnly) {
            newList.add(0, sticker)

            // With 32 stored, adding a new sticker makes 33, and the element at index 32 is
            // dropped.
            while (newList.size > maxSize) {
                newList.removeAt(newList.lastIndex)
            }
        }

        subject.onNext(newList)
        writeToPrefs(newList)
    }

    override fun release() {
        disposables.clear()
        CacheManager.remove(TAG)
    }

    private fun setStickers(list: List<StickerItem>) {
        cachedStickers = list
    }

    private fun writeToPrefs(list: List<StickerItem>) {
        CacheManager.save(TAG, list)
    }

    companion object {
        private const val TAG = "stickers_recent_list_v1"
    }
}
