package com.vk.im.engine.utils

/** Splits a message text into parts of at most maxLength characters (a long text goes out as several messages). */
object TextSplitter {
    @JvmStatic
    fun split(text: String, maxLength: Int): List<String> = if (text.isEmpty()) emptyList() else text.chunked(maxLength)
}
