package com.vk.core.extensions

/** Adds the item only when the condition holds. */
fun <T> MutableList<T>.addIf(item: T, condition: Boolean) {
    if (condition) add(item)
}

/** Removes the item only when the condition holds. */
fun <T> MutableList<T>.removeIf(item: T, condition: Boolean) {
    if (condition) remove(item)
}

/** Adds all the items only when the condition holds. */
fun <T> MutableList<T>.addAllIf(items: Collection<T>, condition: Boolean) {
    if (condition) addAll(items)
}

/** Whether any of the items is in this collection. */
fun <T> Collection<T>.containsAny(items: Collection<T>): Boolean = items.any { contains(it) }

object CollectionExtensions {

    /** Keeps only the entries whose key is among keys. */
    @JvmStatic
    fun <K, V> retainKeys(map: MutableMap<K, V>, keys: Collection<K>) {
        map.keys.retainAll(keys)
    }

    @JvmStatic
    fun join(items: Collection<String>, separator: String): String = items.joinToString(separator)

    /** Equal sizes and equal items in the same order; two nulls are equal. */
    @JvmStatic
    fun listEquals(a: List<*>?, b: List<*>?): Boolean = a == b

    @JvmStatic
    fun listHashCode(list: List<*>?): Int = list?.hashCode() ?: 0
}
