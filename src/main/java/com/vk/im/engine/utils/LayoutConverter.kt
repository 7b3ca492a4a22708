package com.vk.im.engine.utils

/**
 * Retypes text as if it was typed with the other keyboard layout (Russian ЙЦУКЕН and Latin
 * QWERTY share the keys), so that a query typed in the wrong layout still finds names.
 */
object LayoutConverter {
    private const val ENG = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>~"
    private const val RUS = "йцукенгшщзхъфывапролджэячсмитьбюёЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ"

    @JvmStatic
    fun rusToEng(text: String): String = convert(text, RUS, ENG)

    @JvmStatic
    fun engToRus(text: String): String = convert(text, ENG, RUS)

    private fun convert(text: String, from: String, to: String): String {
        val sb = StringBuilder(text.length)
        for (c in text) {
            val i = from.indexOf(c)
            sb.append(if (i >= 0) to[i] else c)
        }
        return sb.toString()
    }
}
