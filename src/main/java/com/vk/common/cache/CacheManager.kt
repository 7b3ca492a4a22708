/*
 * Keeps lists of StreamParcelable under string keys, first in a memory map and then in one file
 * per key under cacheDir/serializer_cache. put and remove change the map at once and queue the
 * file work on Schedulers.single(). get runs read on that same thread: a memory hit skips the
 * disk, and a miss parses the file and stores the result in the map. Two locks are shared: the map
 * guards itself, and the object lock guards file access. A file that cannot be read or written is
 * deleted.
 */
package com.vk.common.cache

import com.vk.core.serialize.Serializer
import com.vk.core.util.AppContextHolder
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import sova.app.utils.L
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Lists of StreamParcelable kept under a key: in memory and in a file of the app's cache folder, so
 * that they outlive the process. File reads, writes and removals run in order on one thread, so a
 * read never sees an entry that was removed or replaced before it.
 */
object CacheManager {
    private const val TAG = "CacheManager"

    /**
     * Checked before any file, so a put is seen by get even before its queued write has run; every
     * access takes synchronized(memory).
     */
    private val memory = HashMap<String, List<Serializer.StreamParcelable>>()

    /**
     * The key is the file name itself; removeAll relies on all entries sharing this folder.
     */
    private fun file(key: String) = File(File(AppContextHolder.appContext.cacheDir, "serializer_cache"), key)

    /**
     * Emits the list stored under the key, or an empty list when there is none. With remove set the
     * entry is dropped once read.
     */
    @JvmStatic
    @JvmOverloads
    fun <T : Serializer.StreamParcelable> get(key: String, remove: Boolean = false): Observable<List<T>> =
            Observable.fromCallable {
                // The cast is unchecked: element types are not verified against T here.
                @Suppress("UNCHECKED_CAST")
                val list = (read(key) ?: emptyList()) as List<T>
                // Called directly rather than queued, because this callable already runs on the
                // single scheduler thread that does all file work.
                if (remove) removeNow(key)
                list
            }.subscribeOn(Schedulers.single())

    /**
     * Same as get, under another name.
     */
    @JvmStatic
    @JvmOverloads
    fun <T : Serializer.StreamParcelable> load(key: String, remove: Boolean = false): Observable<List<T>> = get(key, remove)

    @JvmStatic
    fun <T : Serializer.StreamParcelable> put(key: String, items: List<T>?) {
        // The caller's list is copied, so later changes to it reach neither the map nor the file;
        // null is stored as an empty list.
        val list = ArrayList<Serializer.StreamParcelable>(items ?: emptyList())
        synchronized(memory) { memory[key] = list }
        // Queued behind earlier file jobs, so two puts on one key reach the file in call order.
        Schedulers.single().scheduleDirect { write(key, list) }
    }

    /**
     * A single item is stored as a one-element list.
     */
    @JvmStatic
    fun <T : Serializer.StreamParcelable> put(key: String, item: T) = put(key, listOf(item))

    @JvmStatic
    fun <T : Serializer.StreamParcelable> save(key: String, items: List<T>?) = put(key, items)

    @JvmStatic
    fun <T : Serializer.StreamParcelable> save(key: String, item: T) = put(key, listOf(item))

    @JvmStatic
    fun remove(key: String) {
        // Queued on the same thread as writes, so after put then remove the write runs first and
        // the delete comes last.
        synchronized(memory) { memory.remove(key) }
        Schedulers.single().scheduleDirect { removeNow(key) }
    }

    /** Drops every entry whose key starts with the prefix. */
    @JvmStatic
    fun removeAll(prefix: String) {
        synchronized(memory) { memory.keys.removeAll { it.startsWith(prefix) } }
        Schedulers.single().scheduleDirect {
            // Lists the serializer_cache folder and drops every file whose name starts with the
            // prefix; for "feed_", both "feed_1" and "feed_2" go. When the folder is missing,
            // list() gives null and nothing runs.
            file(prefix).parentFile?.list()?.filter { it.startsWith(prefix) }?.forEach { removeNow(it) }
        }
    }

    private fun removeNow(key: String) {
        synchronized(memory) { memory.remove(key) }
        synchronized(this) { file(key).delete() }
    }

    private fun read(key: String): List<Serializer.StreamParcelable>? {
        // A memory hit returns from read straight away, without opening the file.
        synchronized(memory) { memory[key]?.let { return it } }
        synchronized(this) {
            val f = file(key)
            if (!f.exists()) return null
            return try {
                val input = DataInputStream(BufferedInputStream(FileInputStream(f)))
                try {
                    val loader: ClassLoader = CacheManager::class.java.classLoader
                    val list: List<Serializer.StreamParcelable> =
                            Serializer.forInput(input).readStreamParcelableList<Serializer.StreamParcelable>(loader) ?: emptyList()
                    synchronized(memory) { memory[key] = list }
                    list
                } finally {
                    input.close()
                }
            } catch (e: Exception) {
                L.error(e, TAG, "can't read $key")
                f.delete()
                null
            }
        }
    }

    private fun write(key: String, list: List<Serializer.StreamParcelable>) {
        synchronized(this) {
            val f = file(key)
            try {
                // Creates serializer_cache on the first write.
                f.parentFile?.mkdirs()
                val output = DataOutputStream(BufferedOutputStream(FileOutputStream(f)))
                try {
                    Serializer.forOutput(output).writeStreamParcelableList(list)
                } finally {
                    output.close()
                }
            } catch (e: Exception) {
                L.error(e, TAG, "can't write $key")
                // A failed write removes the partial file; the memory entry still holds the list.
                f.delete()
            }
        }
    }
}
