package com.vk.im.engine.models

/**
 * An entity that actions address by id.
 */
interface Actionable {
    val id: Int

    /** The id that actions on this entity are keyed by. */
    val actionableId: Int
        get() = id

    /** Not on the server yet (no id assigned). */
    val isLocal: Boolean
        get() = id <= 0

    val isValid: Boolean
        get() = isValid(this)

    companion object {
        @JvmStatic
        fun isValid(actionable: Actionable): Boolean = actionable.id != 0
    }
}
