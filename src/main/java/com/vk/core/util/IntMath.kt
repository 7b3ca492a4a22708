/*
 * Exposes a JVM-static int comparison that delegates to Kotlin compareTo.
 */
package com.vk.core.util

object IntMath {
    @JvmStatic
    fun compare(first: Int, second: Int): Int = first.compareTo(second)
}
