/*
 * Base class for attachments that can be stream-serialized and sorted by an abstract sort
 * priority. Each instance also carries a transient attached flag and a volatile position.
 */
package com.vk.dto.common

import com.vk.core.serialize.Serializer

abstract class Attachment : Serializer.StreamParcelableAdapter(), Comparable<Any> {
    @Transient
    private var attached: Boolean = false
    @Volatile
    private var position: Int = 0

    abstract val title: String?

    fun isAttached(): Boolean {
        return attached
    }

    // Sets whether this attachment is attached.
    fun setAttached(attached: Boolean) {
        this.attached = attached
    }

    abstract val sortPriority: Int

    fun getPosition(): Int {
        return position
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    /**
     * The argument is cast to Attachment, so a non-Attachment throws ClassCastException. The lower
     * priority sorts first: priorities 1 and 3 give -2.
     */
    override fun compareTo(other: Any): Int {
        val first = other as Attachment
        val firstP = sortPriority
        val secondP = first.sortPriority
        return firstP - secondP
    }
}
