/*
 * Gives each upload state a fixed int code for storage; fromInt maps a code back and throws
 * IllegalArgumentException for a code no state has.
 */
package com.vk.im.engine.models.attaches

/**
 * Upload state of an attachment; stored by [value].
 */
enum class AttachSyncState(val value: Int) {
    DONE(0),
    UPLOAD_REQUIRED(1),
    ERROR(2),
    REJECTED(3);

    fun toInt(): Int = value

    val isFailed: Boolean
        get() = this == ERROR || this == REJECTED

    companion object {
        @JvmStatic
        fun fromInt(value: Int): AttachSyncState =
            values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("Illegal value: $value")
    }
}
