/*
 * An IntList that is always empty. Queries answer as for zero elements, join gives an empty string
 * and toArray gives an empty array. Every read by index and every change throws
 * UnsupportedOperationException, while ensureCapacity and forEach do nothing.
 */
package com.vk.im.engine.utils.collection

class EmptyIntList : IntList {
    override fun size(): Int = 0

    override fun isEmpty(): Boolean = true

    override fun isNotEmpty(): Boolean = false

    override fun contains(value: Int): Boolean {
        return false
    }

    override fun doesNotContain(value: Int): Boolean {
        return true
    }

    /**
     * No index is ever in range here, so get throws instead of returning a value.
     */
    override fun get(index: Int): Int {
        throw UnsupportedOperationException()
    }

    /**
     * Because adding throws, this instance must not be handed to code that grows the list it
     * receives.
     */
    override fun add(element: Int) {
        throw UnsupportedOperationException()
    }

    override fun addAll(ints: IntCollection) {
        throw UnsupportedOperationException()
    }

    override fun remove(value: Int): Boolean {
        throw UnsupportedOperationException()
    }

    override fun removeAll(collection: IntCollection): Boolean {
        throw UnsupportedOperationException()
    }

    override fun clear() {
        throw UnsupportedOperationException()
    }

    /**
     * Capacity hints are accepted and ignored, so sizing calls do not fail on this instance.
     */
    override fun ensureCapacity(capacity: Int) {
        // do nothing
    }

    override fun join(separator: String): String {
        return ""
    }

    override fun forEach(visitor: IntCollection.IntVisitor) {
        // do nothing
    }

    override fun toArray(): IntArray {
        return intArrayOf()
    }

    override fun toString(): String {
        return "EmptyIntList{}"
    }

}
