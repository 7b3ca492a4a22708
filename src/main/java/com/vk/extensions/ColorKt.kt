package com.vk.extensions

import android.graphics.Color

// The fallback is the passed default color.
fun String.parseColorOrDefault(defaultColor: Int): Int {
    // Any value that Color.parseColor rejects, including malformed or empty text, lands here.
    return try {
        Color.parseColor(this)
    } catch (e: Exception) {
        defaultColor
    }
}
