/*
 * Serves the discover feed either from the stored "discover_cache" entry or from the network, and
 * shares one pending GetDiscover stream between callers until it is reset. getItems reads the
 * stored container and falls back to loadItems when the entry is missing, stale or empty. The
 * runnable from getClearRunnable refreshes that entry in the background and prefetches a few cover
 * images. cachedObservable and cachedRequest are shared state guarded by the DiscoverCache
 * monitor.
 */
package com.vk.discover

import android.net.Uri
import com.vk.api.discover.GetDiscover
import com.vk.common.cache.CacheManager
import com.vk.core.util.AppContextHolder
import com.vk.dto.discover.DiscoverIntent
import com.vk.dto.discover.DiscoverItem
import com.vk.imageloader.ImageLoader
import io.reactivex.b.g
import io.reactivex.b.h
import io.reactivex.j
import java.util.concurrent.Callable
import sova.x.auth.AuthSession
import sova.x.data.VKList
import sova.app.utils.L

object DiscoverCache {
    /**
     * Stream of the pending request, handed to every loadItems caller until it is cleared.
     */
    private var cachedObservable: j<VKList<DiscoverItem>>? = null
    private var cachedRequest: GetDiscover? = null

    @JvmStatic
    fun getClearRunnable(): Runnable = ClearCacheRunnable

    // Reuses the pending request when allowed, otherwise starts a new one
    @Synchronized
    private fun loadItems(useCached: Boolean, intent: DiscoverIntent): j<VKList<DiscoverItem>> {
        L.debug("#discover", useCached, cachedObservable == null)
        // A new request is made when the caller asks for one, when none is held, or when the held
        // request reports itself canceled.
        if (!useCached || cachedObservable == null || cachedRequest?.isCanceled() == true) {
            val request = GetDiscover(null, intent)
            // Both consumers attached below set cachedObservable to null under the same lock, so
            // once either runs, the next loadItems call builds a new request.
            cachedObservable = request.toObservable<VKList<DiscoverItem>>()
                    .a(1)
                    .b(1)
                    .c(ClearConsumer)
                    .b(ClearErrorConsumer)
            cachedRequest = request
        }
        return cachedObservable!!
    }

    fun getItems(removeLastCache: Boolean, source: DiscoverIntent): j<VKList<DiscoverItem>> {
        L.debug("#discover", "isReload", removeLastCache)
        if (removeLastCache) {
            // A reload skips the stored entry and any pending stream, and starts a new request.
            return loadItems(false, source)
        }

        // Only the first stored container is read. Results fetched on this path are not written
        // back; only cacheOrPreload stores them.
        return CacheManager.get<DiscoverItemsContainer>("discover_cache")
                .a(h<List<DiscoverItemsContainer>, j<VKList<DiscoverItem>>> { list ->
                    val cacheValid = isCacheValid(list.firstOrNull())
                    L.debug("#discover", "isValidCache", cacheValid)
                    return@h if (cacheValid) {
                        j.b(Callable {
                            VKList<DiscoverItem>().apply {
                                addAll(list[0].items)
                                nextFrom = list[0].nextFrom
                            }
                        })
                    } else {
                        loadItems(true, source)
                    }
                })
    }

    @JvmStatic
    fun fetchPage(nextStart: String, source: DiscoverIntent): j<VKList<DiscoverItem>> {
        // Each page is a separate request that leaves cachedObservable untouched.
        return GetDiscover(nextStart, null)
                .toObservable<VKList<DiscoverItem>>()
    }

    @JvmStatic
    @Synchronized
    fun clearCache() {
        // Only drops the references, so a later loadItems call starts a new request.
        cachedObservable = null
        cachedRequest = null
    }

    private fun isCacheValid(container: DiscoverItemsContainer?): Boolean {
        // A container with a load time in the future is rejected. For one never shown, with an
        // unseen lifetime of 60000 ms, an age of 30000 ms is valid; once it has been shown, or
        // when the unseen lifetime is 0, the general cache lifetime applies instead. A null
        // container or one with no items is invalid.
        return container != null && container.loadTime <= System.currentTimeMillis()
                && (if (!container.isShowed && AuthSession.getCurrent().getUnseenCacheLifetime() > 0)
                        System.currentTimeMillis() - container.loadTime < AuthSession.getCurrent().getUnseenCacheLifetime()
                    else
                        System.currentTimeMillis() - container.loadTime < AuthSession.getCurrent().getCacheLifetime())
                && container.items.isNotEmpty()
    }

    private fun refreshCache() {
        L.debug("#discover")
        val authSession = AuthSession.getCurrent()
        // Nothing is preloaded unless the session enables both preloading and discover.
        if (authSession.isPreloadEnabled() && authSession.isDiscoverEnabled()) {
            CacheManager.get<DiscoverItemsContainer>("discover_cache")
                    .a(cacheOrPreload())
                    .a(PreloadConsumer, ErrorLogConsumer)
        }
    }

    // Uses the cached items when still valid, otherwise loads fresh ones and stores them
    private fun cacheOrPreload(): h<List<DiscoverItemsContainer>, j<VKList<DiscoverItem>>> {
        return h<List<DiscoverItemsContainer>, j<VKList<DiscoverItem>>> { list ->
            val cacheValid = isCacheValid(list.firstOrNull())
            L.debug("#discover", "isValidCache", cacheValid)
            return@h if (cacheValid) {
                j.b(Callable {
                    VKList<DiscoverItem>().apply {
                        addAll(list[0].items)
                        nextFrom = list[0].nextFrom
                    }
                })
            } else {
                loadItems(true, DiscoverIntent.PRELOAD)
                        .c { items ->
                            CacheManager.put("discover_cache", listOf(DiscoverItemsContainer(items).also {
                                // Marked as not shown, so isCacheValid measures it against the
                                // unseen lifetime when that lifetime is positive.
                                it.isShowed = false
                                it.nextFrom = items.nextFrom
                            }))
                        }
            }
        }
    }

    private object PreloadConsumer : g<Any?> {
        override fun a(t: Any?) {
            val list = t as VKList<DiscoverItem>
            // Only items that yield a cover URL count down, so at most four images are prefetched
            // and items without covers are passed over.
            var count = 4
            for (item in list) {
                val context = AppContextHolder.appContext
                val metrics = context.resources.displayMetrics
                val coverUrl = DiscoverLayoutParams.getCoverSize(metrics, item)?.url
                if (coverUrl != null) {
                    ImageLoader.prefetch(Uri.parse(coverUrl))
                    count--
                }
                if (count <= 0) {
                    break
                }
            }
        }
    }

    private object ErrorLogConsumer : g<Any?> {
        override fun a(t: Any?) {
            L.error(t as Throwable)
        }
    }

    private object ClearCacheRunnable : Runnable {
        override fun run() {
            // Runs refreshCache, which preloads and stores items; it does not call clearCache.
            refreshCache()
        }
    }

    private object ClearConsumer : g<Any?> {
        override fun a(t: Any?) {
            synchronized(DiscoverCache) { cachedObservable = null }
        }
    }

    private object ClearErrorConsumer : g<Any?> {
        override fun a(t: Any?) {
            synchronized(DiscoverCache) { cachedObservable = null }
        }
    }
}
