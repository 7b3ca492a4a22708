/*
 * Saves each list loaded from the network under "key_menu_games_list". It also records the load
 * time, in seconds, under the versioned key from GamesMenuCache. A value that is not a list fails
 * the cast.
 */
package com.vk.menu

import com.vk.common.cache.CacheManager
import com.vk.core.preference.Preference
import io.reactivex.functions.Consumer
import sova.x.data.ApiApplication

internal object GamesCacheWriter : Consumer<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun accept(loadedGames: Any?) {
        CacheManager.save("key_menu_games_list", loadedGames as List<ApiApplication>?)
        val timestamp = System.currentTimeMillis() / 1000
        Preference.putLong("menu_items", GamesMenuCache.PREF_LAST_LOADED_GAMES_TIMESTAMP, timestamp)
    }

}
