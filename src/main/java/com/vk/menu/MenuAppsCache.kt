/*
 * Caches the "vk_apps" menu list and publishes it on appsSubject on the main thread. loadApps
 * fetches from the network when the stored load time is more than six hours old;
 * MenuAppsCacheWriter then saves the list and time. Otherwise it reads the cached list.
 */
package com.vk.menu

import com.vk.api.apps.GetFromMenu
import com.vk.common.cache.CacheManager
import com.vk.core.preference.Preference
import com.vk.core.util.RxUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import sova.x.data.ApiApplication

object MenuAppsCache {

    /**
     * A value of -1 means the stored seconds have not been read yet.
     */
    private var lastLoadTimestamp = -1

    val appsSubject: PublishSubject<List<ApiApplication>> = PublishSubject.create<List<ApiApplication>>()

    fun loadApps() {
        if (lastLoadTimestamp < 0) {
            lastLoadTimestamp = Preference.getLong("menu_items_apps", "menu_items_timestamp_name",  -1L).toInt()
        }

        val now = System.currentTimeMillis() / 1000
        // the cached list is used for six hours after the last network load
        val appsSource = if (now - lastLoadTimestamp > 6 * 3600) {
            GetFromMenu("vk_apps").toObservable().doOnNext(MenuAppsCacheWriter)
                    .doOnNext { lastLoadTimestamp = (System.currentTimeMillis() / 1000).toInt() }
        } else {
            CacheManager.load<ApiApplication>("key_menu_apps_list")
        }

        // The returned Disposable is not kept, so this load cannot be cancelled.
        appsSource.observeOn(AndroidSchedulers.mainThread()).subscribe(MenuAppsForwarder, RxUtils.defaultErrorLogger())
    }

    fun refreshApps() {
        // Clearing has to happen first so that loadApps sees a stale time and goes to the network.
        clearCache()
        loadApps()
    }

    fun clearCache() {
        Preference.remove("menu_items_apps", "menu_items_timestamp_name")
        // makes the next load go to the network
        lastLoadTimestamp = 1
    }

}
