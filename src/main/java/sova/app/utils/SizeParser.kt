/*
 * Parses an integer string and returns (2n + 16) / 16, so "4" gives 1.5; non-numeric input throws
 * from toInt.
 */
package sova.app.utils

object SizeParser {
    @JvmStatic
    fun parseSize(size: String): Float = (2.0f * size.toInt() + 16.0f) / 16.0f
}
