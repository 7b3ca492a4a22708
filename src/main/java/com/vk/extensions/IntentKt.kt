/*
 * Returns the string extra for key, or defaultValue when the intent has no such extra.
 */
package com.vk.extensions

import android.content.Intent

fun Intent.getStringExtraOrDefault(key: String, defaultValue: String): String {
    return if (hasExtra(key)) getStringExtra(key) else defaultValue
}
