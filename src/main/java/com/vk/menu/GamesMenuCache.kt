/*
 * Caches the menu games list and publishes it through games. loadGames reads the last load time in
 * seconds from prefs once. When more than 21600 seconds have passed it fetches from the network,
 * and GamesCacheWriter saves the list and time; otherwise it reads the cached list. refreshGames
 * always fetches. The time is stored under a versioned key, and the lazy key property removes any
 * older key on first use. First-click and first-appear times are kept per footer id in
 * milliseconds.
 */
package com.vk.menu

import android.text.TextUtils
import com.vk.api.apps.GetFromMenu
import com.vk.common.cache.CacheManager
import com.vk.core.preference.Preference
import com.vk.core.util.RxUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import sova.x.data.ApiApplication

object GamesMenuCache {

    private val PREF_TIMESTAMP_NAME = "menu_items_games_timestamp_name"
    private val PREF_FIRST_CLICK_PREFIX = "menu_item_first_click_"
    private val PREF_FIRST_APPEAR_PREFIX = "menu_item_first_appear_"

    /**
     * A value of -1 means prefs have not been read yet. It holds seconds as an Int.
     */
    private var lastLoadTimestamp = -1

    // stores the current games key and drops the pref of an older one
    internal val PREF_LAST_LOADED_GAMES_TIMESTAMP: String by lazy {
        // Registers defaults for the key-name pref and the versioned timestamp pref before either
        // is read.
        Preference.Builder("menu_items")
                .add(Preference.Type.String, PREF_TIMESTAMP_NAME, "")
                .add(Preference.Type.Number, "menu_items_games_v" + "2353", -1)
                .commit()

        val gamesPrefKey = "menu_items_games_v" + "2353"
        val oldGamesPrefKey = Preference.getString("menu_items", PREF_TIMESTAMP_NAME)
        if (oldGamesPrefKey != gamesPrefKey) {
            Preference.putString("menu_items", PREF_TIMESTAMP_NAME, gamesPrefKey)

            // When no earlier key was recorded there is nothing to remove.
            if (!TextUtils.isEmpty(oldGamesPrefKey)) {
                val preference = Preference.Builder("menu_items")
                preference.add(Preference.Type.String, oldGamesPrefKey, "").commit()
                Preference.remove("menu_items", oldGamesPrefKey)
            }
        }

        gamesPrefKey
    }

    internal val gamesSubject = PublishSubject.create<List<ApiApplication>>()

    val games: Observable<List<ApiApplication>>
        get() = gamesSubject

    /**
     * Results arrive through games on the main thread; the returned subscription lets the caller
     * dispose it.
     */
    fun loadGames(): Disposable {
        if (lastLoadTimestamp < 0) {
            // With no stored time the default is -1, so now minus -1 always exceeds six hours and
            // the network is used. With a stored time of 1000, the network is used from second
            // 22601 on.
            lastLoadTimestamp = Preference.getLong("menu_items", PREF_LAST_LOADED_GAMES_TIMESTAMP, -1L).toInt()
        }
        val now = System.currentTimeMillis() / 1000
        // the cached list is used for six hours after the last network load
        val gamesSource = if (now - lastLoadTimestamp > 6 * 3600) {
            // Runs after GamesCacheWriter has stored the time in prefs, so memory and prefs hold
            // close values.
            fetchGames().doOnNext { lastLoadTimestamp = (System.currentTimeMillis() / 1000).toInt() }
        } else {
            CacheManager.load<ApiApplication>("key_menu_games_list")
        }

        return gamesSource.observeOn(AndroidSchedulers.mainThread()).subscribe(GamesLoadForwarder, RxUtils.defaultErrorLogger())
    }

    fun refreshGames() {
        // Skips the age check. Each result reaches games through GamesSubjectForwarder.
        fetchGames().observeOn(AndroidSchedulers.mainThread()).subscribe(GamesSubjectForwarder, RxUtils.defaultErrorLogger())
    }

    fun clearGamesCache() {
        Preference.remove("menu_items", PREF_LAST_LOADED_GAMES_TIMESTAMP)
        CacheManager.remove("key_menu_games_list")
    }

    private fun fetchGames(): Observable<List<ApiApplication>> {
        return GetFromMenu().toObservable()
                .doOnNext(GamesCacheWriter)
    }

    fun markFirstClick(footerId: String) {
        // The value 0 marks an unset key, so only the first click's time is kept.
        val key = PREF_FIRST_CLICK_PREFIX + footerId
        if (Preference.getLong("menu_items", key, 0L) == 0L) {
            Preference.putLong("menu_items", key, System.currentTimeMillis())
        }
    }

    fun getFirstAppearTime(footerId: String): Long {
        val key = PREF_FIRST_APPEAR_PREFIX + footerId
        val result = Preference.getLong("menu_items", key, 0L)
        // The first call stores the current time, and every later call returns that same value.
        if (result == 0L) {
            val timestamp = System.currentTimeMillis()
            Preference.putLong("menu_items", key, timestamp)
            return timestamp
        }

        return result
    }
}
