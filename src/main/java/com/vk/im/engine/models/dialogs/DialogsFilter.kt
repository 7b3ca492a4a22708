/*
 * Dialog list filter with a stable integer id for storage.
 */
package com.vk.im.engine.models.dialogs

enum class DialogsFilter constructor(val id: Int) {
    ALL(0),
    UNREAD(1);

    companion object {
        /**
         * Linear search over the two values; id 2 throws IllegalArgumentException.
         */
        fun fromId(id: Int): DialogsFilter {
            return DialogsFilter.values().firstOrNull { it.id == id }
                    ?: throw IllegalArgumentException("Illegal id value: " + id)
        }
    }
}
