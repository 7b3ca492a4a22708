package com.vk.im.engine.utils

/**
 * Forms of a search query: as typed (trimmed, lower case) and with Cyrillic letters written in
 * Latin ones, so that a name stored in either script is found.
 */
object SearchQueryUtils {
    private val CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
    private val LATIN = arrayOf("a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r",
        "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya")

    @JvmStatic
    fun normalize(query: String): String = query.trim().toLowerCase()

    @JvmStatic
    fun transliterate(query: String): String {
        val sb = StringBuilder()
        for (c in normalize(query)) {
            val i = CYRILLIC.indexOf(c)
            if (i >= 0) sb.append(LATIN[i]) else sb.append(c)
        }
        return sb.toString()
    }
}
