/*
 * Saves each apps list fetched from the network under "key_menu_apps_list". It stores the current
 * time in seconds as the value MenuAppsCache later reads back to judge staleness.
 */
package com.vk.menu

import com.vk.common.cache.CacheManager
import com.vk.core.preference.Preference
import io.reactivex.functions.Consumer
import sova.x.data.ApiApplication

internal object MenuAppsCacheWriter : Consumer<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun accept(loadedApps: Any?) {
        CacheManager.save("key_menu_apps_list", loadedApps as List<ApiApplication>?)
        Preference.putLong("menu_items_apps", "menu_items_timestamp_name", System.currentTimeMillis() / 1000)
    }

}
