/*
 * Base for poll backgrounds: two backgrounds are equal only when they have the same runtime class
 * and id, and hashCode is the id.
 */
package com.vk.poll.entities

import com.vk.core.serialize.Serializer

abstract class PollBackground(
    val id: Int,
    val color: Int
) : Serializer.StreamParcelableAdapter() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return id == (other as PollBackground).id
    }

    override fun hashCode(): Int {
        return id
    }

    companion object
}
