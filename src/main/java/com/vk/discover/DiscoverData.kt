package com.vk.discover

import com.vk.api.discover.GetDiscover
import com.vk.dto.discover.DiscoverIntent
import com.vk.dto.discover.DiscoverItem
import io.reactivex.Observable
import sova.x.data.VKList

/**
 * The discover feed's pages from the server, delivered on the main thread. A page names the next
 * one (nextFrom); the first page goes without one.
 */
object DiscoverData {

    /** The first page; intent tells the server whether this is the first open or a reload. */
    @JvmStatic
    fun loadFirstPage(isReload: Boolean, intent: DiscoverIntent?): Observable<VKList<DiscoverItem>> =
            fetchPage(null, intent ?: if (isReload) DiscoverIntent.RELOAD else DiscoverIntent.INITIAL)

    @JvmStatic
    fun fetchPage(nextFrom: String?, intent: DiscoverIntent?): Observable<VKList<DiscoverItem>> =
            GetDiscover(nextFrom, intent).toUiObservable()
}
