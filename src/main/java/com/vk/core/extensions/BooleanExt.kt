package com.vk.core.extensions

/**
 * Booleans as the API takes them.
 */
object BooleanExt {

    /** "1" for true, "0" for false. */
    @JvmStatic
    fun toParamValue(value: Boolean): String = if (value) "1" else "0"
}

/** 1 for true, 0 for false. */
fun Boolean.toInt(): Int = if (this) 1 else 0
