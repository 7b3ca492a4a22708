package com.vk.im.engine.internal.storage.delegates.key_value

import android.database.Cursor
import android.support.v4.util.ArrayMap
import com.vk.core.sqlite.readBoolean
import com.vk.core.sqlite.readInt
import com.vk.core.sqlite.readLong
import com.vk.im.engine.internal.storage.StorageContext
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Store simple objects as key-value entries in database
 */
class KeyValueDelegate(private val storage: StorageContext) {

    private val cache = ArrayMap<String, Any?>()
    private val lock = ReentrantLock(true)

    fun getBoolean(key: String): Boolean? {
        return readValue(key) { it.readBoolean() }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return readValue(key) { it.readBoolean() } ?: defaultValue
    }

    fun putBoolean(key: String, value: Boolean) {
        // Booleans are stored as the text "1" or "0".
        val strValue = if (value) "1" else "0"
        storage.database.execSQL("REPLACE INTO key_value(key,value) VALUES(?,?)",
            arrayOf(key, strValue))
        // The cache is updated only after the database write, so a throwing execSQL leaves the
        // cache unchanged.
        lock.withLock {
            cache.put(key, value)
        }
    }

    fun getInt(key: String): Int? {
        return readValue(key) { it.readInt() }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return readValue(key) { it.readInt() } ?: defaultValue
    }

    fun putInt(key: String, value: Int) {
        writeValue(key, value)
    }

    fun getLong(key: String): Long? {
        return readValue(key) { it.readLong() }
    }

    fun putLong(key: String, value: Long) {
        writeValue(key, value)
    }

    fun remove(key: String) {
        storage.database.execSQL("DELETE FROM key_value WHERE key = ?",
            arrayOf(key))
        lock.withLock {
            cache.remove(key)
        }
    }

    // Returns the cached value if present, otherwise reads it from the database and caches it
    private fun <T> readValue(key: String, block: (cursor: Cursor) -> T): T {
        lock.withLock {
            @Suppress("UNCHECKED_CAST")
            if (cache.containsKey(key)) {
                return cache[key] as T
            }
        }

        // The query runs outside the lock, so other keys are not blocked meanwhile; two threads
        // may both query the same key, and the result is cached only if no value was cached meanwhile.
        val c = storage.database.rawQuery("SELECT value FROM key_value WHERE key = ?",
            arrayOf(key))
        val value = block(c)
        c.close()

        lock.withLock {
            @Suppress("UNCHECKED_CAST")
            if (cache.containsKey(key)) {
                return cache[key] as T
            }
            cache.put(key, value)
        }
        return value
    }

    private fun writeValue(key: String, number: Number) {
        storage.database.execSQL("REPLACE INTO key_value(key,value) VALUES(?,?)",
            arrayOf(key, "$number"))
        lock.withLock {
            cache.put(key, number)
        }
    }
}
