/*
 * Keeps the favorite sticker list. Every new list, whether from the disk cache, the server or a
 * local add or remove, goes through one PublishSubject; the subscription made in init copies it
 * into cachedStickers for getStickers. Local changes are applied and cached at once, then sent to
 * the server. The server reply is ignored and errors are only logged, so the local list is never
 * rolled back. release disposes that subscription, so getStickers stops following new lists, and
 * it deletes the cache entry.
 */
package com.vk.stickers.storage

import com.vk.common.cache.CacheManager
import com.vk.core.util.RxUtils
import com.vk.dto.stickers.StickerItem
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import sova.x.api.stickers.AddFavoriteRequest
import sova.x.api.stickers.GetStickersRequest
import sova.x.api.stickers.RemoveFavoriteRequest

class FavoriteStickerStorage : StickerStorage {
    private var cachedStickers: List<StickerItem> = ArrayList()

    private val disposables = CompositeDisposable()
    private val subject = PublishSubject.create<List<StickerItem>>()
    private val maxSize = 20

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
        disposables.add(GetStickersRequest().toObservable()
                .subscribe({
                    subject.onNext(it)
                    writeToPrefs(it)
                    // onLoaded runs only after a successful load, after the list has been pushed
                    // and cached.
                    onLoaded()
                }, RxUtils.defaultErrorLogger()))
    }

    override fun addSticker(sticker: StickerItem) {
        updateList(sticker, false)

        disposables.add(AddFavoriteRequest(sticker.stickerId)
                .toObservable()
                .subscribe(FavoriteAddIgnoreConsumer, RxUtils.defaultErrorLogger()))
    }

    override fun removeSticker(sticker: StickerItem) {
        updateList(sticker, true)

        disposables.add(RemoveFavoriteRequest(sticker.stickerId)
                .toObservable()
                .subscribe(FavoriteRemoveIgnoreConsumer, RxUtils.defaultErrorLogger()))
    }

    private fun updateList(sticker: StickerItem, removeOnly: Boolean) {
        val newList = ArrayList<StickerItem>()
        // Builds a new list so the list already held in cachedStickers and sent to observers is
        // not mutated.
        newList.addAll(cachedStickers)

        if (removeOnly) {
            // Removes only the first equal element; this does nothing if the sticker is absent.
            newList.remove(sticker)
        } else {
            newList.add(0, sticker)

            // The newest sticker sits at index 0, so the oldest are trimmed from the tail: with 20
            // stored, an add makes 21 and the element at index 20 is dropped.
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
        private const val TAG = "stickers_favorites_list_v1"
    }
}
