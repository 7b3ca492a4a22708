/*
 * Null-tolerant string helpers. The emptiness check is true only for a non-null, non-empty value,
 * and Int parsing returns 0 for null, non-numeric or out-of-range input.
 */
package com.vk.extensions

fun CharSequence?.isNotNullOrEmpty() = !(this == null || isEmpty())

fun String?.parseIntOrZero(): Int {
    return try { this!!.toInt() } catch (t: Throwable) { 0 }
}
