/*
 * Keeps a cursor over an array of items and an optional parallel array of companions, and calls
 * the callback with the item and its companion whenever next() or selectItem moves the cursor. A
 * position of -1 means nothing is selected, and replaceItems swaps the arrays without calling the
 * callback.
 */
package com.vk.stories.util

class CyclicPairIterator<Data, CompanionData>(private var items: Array<Data>, private var companions: Array<CompanionData>?, private val callback: (Data, CompanionData?) -> Any?) {

    private var position = -1

    init {
        if (companions != null && items.size != companions!!.size) {
            throw IllegalArgumentException("Arrays must have equal sizes")
        }
    }

    private fun selectIndex(index: Int) {
        position = index
        callback(items[position], companions?.get(position))
    }

    // Wraps around to the first item after the last one
    fun next() {
        // Starting from -1 this yields 0, so the first next() selects the first item.
        val newPositionIndex = if (position == items.size - 1) 0 else position + 1
        selectIndex(newPositionIndex)
    }

    fun selectItem(item: Data) {
        val newPositionIndex = items.indexOf(item)
        if (newPositionIndex != -1) {
            selectIndex(newPositionIndex)
        }
    }

    fun replaceItems(newItems: Array<Data>, newCompanions: Array<CompanionData>?) {
        items = newItems
        companions = newCompanions
        // A position that still fits is kept, so current may now return a different item at the
        // same index.
        if (position >= newItems.size) {
            position = -1
        }
    }

    val current: Data?
        get() = if (position != -1) items[position] else null
}
