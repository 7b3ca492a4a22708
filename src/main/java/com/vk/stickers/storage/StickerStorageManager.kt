/*
 * Owns the favorite and recent storages and a preferences file that records their server refresh
 * state. initialize restores both lists from the cache. saveHash and refreshRecentIfStale decide
 * when to reload from the server.
 */
package com.vk.stickers.storage

import android.text.TextUtils
import com.vk.core.preference.Preference

class StickerStorageManager {

    private val prefsName = "stickers_storage"

    private val versionKey = "stickers_last_version_code"

    private val hashKey = "stickers_favorites_hash_code"

    private val timestampKey = "stickers_recent_last_timestamp"

    private val favoritesStorage: StickerStorage = FavoriteStickerStorage()
    private val recentStorage: StickerStorage = RecentStickerStorage()

    private val refreshIntervalSeconds = 6 * 60 * 60

    fun initialize() {
        // Stored data is dropped when the saved version differs
        if (Preference.getLong(prefsName, versionKey, 0L).toInt() != 2353) {
            Preference.clear(prefsName)
            Preference.putLong(prefsName, versionKey, 2353L)
        }

        favoritesStorage.restoreFromCache()
        recentStorage.restoreFromCache()
    }

    fun getFavorites(): StickerStorage = favoritesStorage

    fun saveHash(hash: String) {
        val curHash = Preference.getString(prefsName, hashKey, "")
        // Nothing loads when the hash is empty or matches the stored one. The hash is saved only
        // in onLoaded, so a failed load is retried on the next call with the same hash.
        if (!TextUtils.isEmpty(hash) && !TextUtils.equals(curHash, hash)) {
            favoritesStorage.loadStickers {
                Preference.putString(prefsName, hashKey, hash)
            }
        }
    }

    fun getRecent(): StickerStorage = recentStorage

    fun refreshRecentIfStale() {
        val lastTimestamp = Preference.getLong(prefsName, timestampKey, -1L)

        val now = System.currentTimeMillis()

        // The timestamp is saved in seconds while now is in milliseconds, hence the factor 1000.
        // With the -1 default, the threshold is 1000 × 21,599 = 21,599,000 ms, so the first call
        // always loads.
        if (now > 1000 * (refreshIntervalSeconds + lastTimestamp)) {
            recentStorage.loadStickers {
                Preference.putLong(prefsName, timestampKey, System.currentTimeMillis() / 1000)
            }
        }
    }

    fun clearAll() {
        // This also drops the version key, so the next initialize clears again and rewrites it.
        Preference.clear(prefsName)
        favoritesStorage.release()
        recentStorage.release()
    }

}
