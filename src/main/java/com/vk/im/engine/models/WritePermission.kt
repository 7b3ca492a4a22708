package com.vk.im.engine.models

/**
 * Whether the current user may write to a dialog, and why not. Stored by [id].
 */
enum class WritePermission(val id: Int) {
    ENABLED(0),
    DISABLED_UNKNOWN(1),
    DISABLED_SENDER_FORBIDDEN(2),
    DISABLED_RECEIVER_PERMISSION_REQUIRED(3),
    DISABLED_RECEIVER_PRIVACY_SETTINGS(4),
    DISABLED_RECEIVER_MSG_NOT_ENABLED(5),
    DISABLED_RECEIVER_ACCESS_DENIED(6),
    DISABLED_RECEIVER_DELETED(7),
    DISABLED_SENDER_KICKED(8),
    DISABLED_SENDER_LEFT(9);

    val isEnabled: Boolean
        get() = this == ENABLED

    companion object {
        @JvmStatic
        fun fromInt(id: Int): WritePermission = values().firstOrNull { it.id == id } ?: DISABLED_UNKNOWN
    }
}
