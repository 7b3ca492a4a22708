package com.vk.im.engine.models

import com.vk.im.engine.models.messages.Msg

/**
 * Sort key ("weight") of a message or a dialog in its history: greater is later. Stored as one
 * long in the weight columns.
 */
class Peer(private val value: Long) : Comparable<Peer> {

    constructor(peer: Peer) : this(peer.value)

    constructor(msg: Msg) : this(msg.weight)

    fun getValue(): Long = value

    fun getWeight(): Long = value

    fun toLong(): Long = value

    val peerId: Long
        get() = value

    val isMin: Boolean
        get() = value == Long.MIN_VALUE

    val isMax: Boolean
        get() = value == Long.MAX_VALUE

    override fun compareTo(other: Peer): Int = value.compareTo(other.value)

    override fun equals(other: Any?): Boolean = other is Peer && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "Peer($value)"

    companion object {
        @JvmField
        val FIRST = Peer(Long.MIN_VALUE)

        @JvmField
        val LAST = Peer(Long.MAX_VALUE)

        /** No weight yet. */
        @JvmStatic
        fun empty() = Peer(0)

        @JvmStatic
        fun min() = FIRST

        @JvmStatic
        fun max() = LAST

        /** Where a newest-first history starts. */
        @JvmStatic
        fun start() = LAST

        @JvmStatic
        fun latest() = LAST
    }
}
