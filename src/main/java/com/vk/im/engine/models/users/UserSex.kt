package com.vk.im.engine.models.users

/**
 * Stored by [id], as the API sends it: 0 - unknown, 1 - female, 2 - male.
 */
enum class UserSex(val id: Int) {
    UNKNOWN(0),
    FEMALE(1),
    MALE(2);

    companion object {
        @JvmStatic
        fun fromInt(id: Int): UserSex = values().firstOrNull { it.id == id } ?: UNKNOWN
    }
}
