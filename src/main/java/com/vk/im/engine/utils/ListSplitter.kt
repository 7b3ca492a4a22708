package com.vk.im.engine.utils

/** Splits a list into consecutive parts of at most size items; an empty list gives no parts. */
object ListSplitter {
    @JvmStatic
    fun <T> split(list: List<T>, size: Int): List<List<T>> = list.chunked(size)
}
