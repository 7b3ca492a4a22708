package com.vk.core.extensions

import android.util.LongSparseArray
import android.util.SparseArray
import android.util.SparseIntArray
import org.json.JSONArray

/*
 * SparseArray and collection helpers. Kotlin callers import the functions; static forms are in
 * SparseArrayExt and SparseArrayExtensions.
 */

fun <T> SparseArray<T>.isEmpty(): Boolean = size() == 0

fun <T> SparseArray<T>.isNotEmpty(): Boolean = size() != 0

operator fun <T> SparseArray<T>.contains(key: Int): Boolean = indexOfKey(key) >= 0

fun <T> SparseArray<T>.containsKey(key: Int): Boolean = indexOfKey(key) >= 0

fun <T> SparseArray<T>.notContains(key: Int): Boolean = indexOfKey(key) < 0

operator fun <T> SparseArray<T>.set(key: Int, value: T) = put(key, value)

operator fun SparseIntArray.set(key: Int, value: Int) = put(key, value)

operator fun <T> LongSparseArray<T>.set(key: Long, value: T) = put(key, value)

/** Puts every entry of [other] into this one; a key present in both takes other's value. */
fun <T> SparseArray<T>.putAll(other: SparseArray<out T>): SparseArray<T> {
    for (i in 0 until other.size()) {
        put(other.keyAt(i), other.valueAt(i))
    }
    return this
}

/** The values in key order. */
fun <T> SparseArray<T>.values(): List<T> = List(size()) { valueAt(it) }

fun <T> SparseArray<T>.toList(): List<T> = values()

fun <T> SparseArray<T>.toValueList(): List<T> = values()

fun <T> SparseArray<T>.toValueCollection(): Collection<T> = values()

fun <T> SparseArray<T>.copyValues(): Collection<T> = ArrayList(values())

fun <T> SparseArray<T>.copy(): SparseArray<T> = clone()

/** The values of this followed by [other]. */
fun <T> SparseArray<T>.concat(other: List<T>): List<T> = values() + other

inline fun <T> Collection<T>.toSparseArray(key: (T) -> Int): SparseArray<T> {
    val result = SparseArray<T>(size)
    for (item in this) {
        result.put(key(item), item)
    }
    return result
}

/** The items keyed by [key]. */
inline fun <T> Collection<T>.collectKeys(key: (T) -> Int): SparseArray<T> = toSparseArray(key)

/** A new array with the entries of this and of [other] (other's value where both have a key). */
fun <T> SparseArray<T>.toSparseArray(other: SparseArray<out T>): SparseArray<T> = copy().putAll(other)

fun <T> Collection<T>.toSparseArrayBy(mapper: (T) -> Int): SparseArray<T> = toSparseArray(mapper)

fun <T> emptySparseArray(): SparseArray<T> = SparseArray(0)

fun <T> sparseArrayOf(key: Int, value: T): SparseArray<T> = SparseArray<T>(1).apply { put(key, value) }

fun JSONArray.toIntArray(): IntArray = IntArray(length()) { getInt(it) }

fun parseIntOrNull(value: String?): Int? = value?.toIntOrNull()

/** Java-friendly forms. */
object SparseArrayExtensions {
    @JvmStatic
    fun <T> contains(array: SparseArray<T>, key: Int): Boolean = array.contains(key)

    @JvmStatic
    fun <T> putAll(array: SparseArray<T>, other: SparseArray<out T>) = array.putAll(other)

    @JvmStatic
    fun <T> values(array: SparseArray<T>): List<T> = array.values()

    /** Makes [dst] hold exactly the entries of [src]. */
    @JvmStatic
    fun <T> copy(dst: SparseArray<T>, src: SparseArray<out T>) {
        dst.clear()
        dst.putAll(src)
    }

    @JvmStatic
    fun <T> replaceAll(dst: SparseArray<T>, src: SparseArray<out T>) = copy(dst, src)

    /** Adds the keys of [array] to [keys]. */
    @JvmStatic
    fun <T> copyKeys(array: SparseArray<T>, keys: MutableCollection<Int>) {
        for (i in 0 until array.size()) keys.add(array.keyAt(i))
    }
}

object SparseArrayExt {
    @JvmStatic
    fun <T> isEmpty(array: SparseArray<T>): Boolean = array.isEmpty()

    @JvmStatic
    fun <T> putAll(array: SparseArray<T>, other: SparseArray<out T>) = array.putAll(other)

    @JvmStatic
    fun <T> toList(array: SparseArray<T>): List<T> = array.toList()

    @JvmStatic
    fun <T> values(array: SparseArray<T>): List<T> = array.values()
}
