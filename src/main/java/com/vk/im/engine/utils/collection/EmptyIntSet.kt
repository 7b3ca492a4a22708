/*
 * An internal IntSet that is always empty. Unlike EmptyIntList, get throws
 * IndexOutOfBoundsException, and add and addAll throw NotImplementedError. Remove, removeAll and
 * clear succeed as no-ops, and the removals report false.
 */
package com.vk.im.engine.utils.collection

internal class EmptyIntSet : IntSet {

    override fun size(): Int = 0

    override fun isEmpty(): Boolean = true

    override fun isNotEmpty(): Boolean = false

    override fun toArray(): IntArray {
        return intArrayOf()
    }

    override fun get(index: Int): Int {
        throw IndexOutOfBoundsException()
    }

    override fun contains(value: Int): Boolean {
        return false
    }

    override fun doesNotContain(value: Int): Boolean {
        return true
    }

    /**
     * NotImplementedError is an Error, not an Exception, so handlers that catch only Exception
     * will not stop it.
     */
    override fun add(element: Int) {
        throw NotImplementedError()
    }

    override fun addAll(ints: IntCollection) {
        throw NotImplementedError()
    }

    /**
     * Removing from an empty set changes nothing, so this returns false instead of throwing.
     */
    override fun remove(value: Int): Boolean {
        return false
    }

    override fun removeAll(collection: IntCollection): Boolean {
        return false
    }

    override fun clear() {
        // do nothing
    }

    override fun ensureCapacity(capacity: Int) {
        // do nothing
    }

    override fun join(separator: String): String {
        return ""
    }

    override fun forEach(visitor: IntCollection.IntVisitor) {
        // do nothing
    }

    override fun toString(): String {
        return "EmptySet()"
    }

}
