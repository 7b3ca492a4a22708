/*
 * Keeps viewed-segment records in memory, keyed by (ownerId, videoId), and mirrors them to the
 * CacheManager entry "video_viewed_segments". Construction starts an asynchronous load, and loaded
 * becomes true only when that load delivers; errors go to NoOpConsumer and leave it false. Each
 * put, remove or clear rewrites the whole cached list from the current map. The single instance
 * lives in InstanceHolder and is reached through the companion's lazy wrapper around
 * StorageInstanceProvider.
 */
package com.vk.video

import android.support.v4.util.Pair
import com.vk.common.cache.CacheManager
import java.util.concurrent.ConcurrentHashMap

class VideoViewedSegmentsStorage private constructor() {
    
    /**
     * Safe for the load callback and callers to touch concurrently. A later put for the same pair
     * replaces the earlier record.
     */
    private val segmentsMap = ConcurrentHashMap<Pair<Int, Int>, CachedVideoViewedSegments>()
    private var loaded = false
    
    init {
        CacheManager.load("video_viewed_segments").subscribe(
            { segmentsList ->
                val segments = segmentsList as List<CachedVideoViewedSegments>
                for (segment in segments) {
                    segmentsMap[Pair(segment.getOwnerId(), segment.getVideoId())] = segment
                }
                setLoaded(true)
            },
            NoOpConsumer
        )
    }
    
    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }
    
    fun isLoaded(): Boolean = loaded
    
    fun getAllSegments(): List<CachedVideoViewedSegments> {
        return segmentsMap.values.toList()
    }
    
    fun getSegments(key: Pair<Int, Int>): CachedVideoViewedSegments? {
        return segmentsMap[key]
    }
    
    fun putSegments(segments: CachedVideoViewedSegments) {
        val key = Pair(segments.getOwnerId(), segments.getVideoId())
        segmentsMap[key] = segments
        persist()
    }
    
    fun removeSegments(key: Pair<Int, Int>) {
        segmentsMap.remove(key)
        persist()
    }
    
    fun clearSegments() {
        segmentsMap.clear()
        persist()
    }
    
    private fun persist() {
        CacheManager.save("video_viewed_segments", getAllSegments())
    }
    
    companion object {
        private val instanceLazy = lazy(StorageInstanceProvider)
        
        val instance: VideoViewedSegmentsStorage
            get() = instanceLazy.value
    }
    
    internal object InstanceHolder {
        private val storage = VideoViewedSegmentsStorage()
        
        fun getInstance(): VideoViewedSegmentsStorage = storage
    }
}
