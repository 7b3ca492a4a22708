package com.vk.core.extensions

/** Replaces the list's items with the given ones. */
fun <T> MutableList<T>.setAll(items: Collection<T>) {
    clear()
    addAll(items)
}

/** Keeps the item in the list (once) when [present], takes it out otherwise. */
fun <T> MutableList<T>.setPresent(item: T, present: Boolean) {
    if (present) {
        if (!contains(item)) add(item)
    } else {
        remove(item)
    }
}
