package com.vk.im.engine.models

/**
 * Kind of a dialog member; stored by [toInt].
 */
enum class MemberType(private val id: Int) {
    UNKNOWN(0),
    USER(1),
    GROUP(2),
    EMAIL(3);

    fun toInt(): Int = id

    companion object {
        @JvmStatic
        fun fromInt(id: Int): MemberType =
            values().firstOrNull { it.id == id } ?: throw IllegalArgumentException("Illegal id: $id")
    }
}
