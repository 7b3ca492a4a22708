package com.vk.im.engine.internal.storage.delegates.utils

import android.util.LruCache
import android.util.SparseArray
import com.vk.im.engine.models.Actionable
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection

/**
 * An in-memory cache by id in front of a table: what it lacks is read with the loader and kept.
 */
class LruCache2<T : Actionable>(maxSize: Int) {
    private val cache = LruCache<Int, T>(maxSize)

    @Synchronized
    fun putAll(items: Collection<T>) {
        items.forEach { cache.put(it.id, it) }
    }

    @Synchronized
    fun getOrLoad(ids: IntCollection, loader: (IntCollection) -> SparseArray<T>): SparseArray<T> {
        val result = SparseArray<T>(ids.size())
        val missed = IntArrayList()
        ids.forEach(object : IntCollection.IntVisitor {
            override fun accept(id: Int) {
                val item = cache.get(id)
                if (item == null) missed.add(id) else result.put(id, item)
            }
        })
        if (!missed.isEmpty) {
            val loaded = loader(missed)
            for (i in 0 until loaded.size()) {
                result.put(loaded.keyAt(i), loaded.valueAt(i))
                cache.put(loaded.keyAt(i), loaded.valueAt(i))
            }
        }
        return result
    }

    /** Replaces a cached entry with what [block] makes of it; an id not cached is left out. */
    @Synchronized
    fun update(id: Int, block: (T) -> T) {
        cache.get(id)?.let { cache.put(id, block(it)) }
    }

    @Synchronized
    fun clear() {
        cache.evictAll()
    }
}
