package com.vk.im.engine.models.messages

/**
 * Send state of a message; stored by [id].
 */
enum class MsgSyncState(val id: Int) {
    NONE(0),
    DONE(1),
    IN_PROGRESS(2),
    ERROR(3),
    REJECTED(4),
    EDITING(5);

    companion object {
        @JvmStatic
        fun fromInt(id: Int): MsgSyncState =
            values().firstOrNull { it.id == id } ?: throw IllegalArgumentException("Illegal id: $id")
    }
}
