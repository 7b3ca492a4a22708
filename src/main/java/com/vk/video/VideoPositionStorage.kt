/*
 * Keeps playback positions in memory, keyed by owner id and video id, and mirrors them to the
 * cache under "video_position". One shared instance is created lazily. Its constructor loads the
 * cached list asynchronously and keeps only recent entries. Every save or removal rewrites the
 * whole map to the cache, and each position is stored with the time it was last written.
 */
package com.vk.video

import com.vk.common.cache.CacheManager
import io.reactivex.functions.Consumer

class VideoPositionStorage private constructor() {
    // First key in map is owner id, second is video id
    private val positions = hashMapOf<Pair<Int, Int>, Pair<Long, Long>>()

    init {
        CacheManager
                .load<CachedVideoPosition>("video_position")
                .subscribe(Consumer<Any> { result ->
            val obsolete = arrayListOf<CachedVideoPosition>()
            (result as List<CachedVideoPosition>).filterTo(obsolete) { it.updateTime > expiryThreshold }
            for (position in obsolete) {
                positions.put(position.ownerId to position.videoId, position.position to position.updateTime)
            }
        }, NoOpConsumer)
    }

    fun getPosition(ownerId: Int, videoId: Int): Long {
        val pos = positions[ownerId to videoId]
        // A video with no stored position yields 0.
        return pos?.first ?: 0
    }

    fun savePosition(ownerId: Int, videoId: Int, timestamp: Long) {
        positions.put(ownerId to videoId, timestamp to System.currentTimeMillis())
        persist()
    }

    fun removePosition(ownerId: Int, videoId: Int) {
        positions.remove(ownerId to videoId)
        persist()
    }

    private fun persist() {
        val obsolete = arrayListOf<CachedVideoPosition>()
        for ((key, value) in positions) {
            obsolete.add(CachedVideoPosition(key.first, key.second, value.first, value.second))
        }
        CacheManager.save("video_position", obsolete)
    }

    companion object {
        val instance: VideoPositionStorage by lazy { VideoPositionStorage.InstanceHolder.instance }
        /**
         * Computed once when the companion initializes, so the cutoff stays fixed while the
         * process runs.
         */
        private val expiryThreshold = System.currentTimeMillis() - 2592000000 // 30 days
    }

    private object InstanceHolder {
        val instance = VideoPositionStorage()
    }
}
