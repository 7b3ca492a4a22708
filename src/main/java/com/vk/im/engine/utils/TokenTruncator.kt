package com.vk.im.engine.utils

import android.text.TextUtils

fun truncateEachToken(tokens: List<String>): List<String> {
    return tokens.map { t ->
        val len: Int = when {
            // Digit strings and words of up to 3 chars keep their length. For example, "hello"
            // becomes "hel" and "messages" becomes "messa".
            TextUtils.isDigitsOnly(t) -> t.length
            t.length <= 3 -> t.length
            // для слов из 4 букв обрезаем 1 букву
            t.length <= 4 -> t.length - 1
            // для слов из 5-6 букв обрезаем 2 букв
            t.length <= 6 -> t.length - 2
            else -> t.length - 3
        }
        t.substring(0, len)

    }.filter { it.isNotEmpty() }
}
