package com.vk.im.engine.internal.storage

/**
 * Стратегия сравнения строк для SQL like и glob запросов.
 */
enum class StringMatchStrategy {
    /** Строка полностью совпадает */
    STRICT,
    /** Содержимое начинается с указанной строки */
    STARTING_WITH,
    /** Содержимое заканчивается указанной строкой */
    ENDING_WITH,
    /** Содержимое содержит указанную строку */
    ANY;

    /**
     * Конвертирует паттерн для поиска с помощью like ('%'=любое число символов, '_'=один любой символ, '\'=управляющий символ)
     */
    fun toSqlLikePattern(s: String): String {
        // Only '%' is stripped, so the input cannot add its own any-length wildcard; for example,
        // ANY on "a%b" gives "%ab%".
        val clear = s.replace("%", "")
        return when (this) {
            STARTING_WITH -> "$clear%"
            ENDING_WITH -> "%$clear"
            ANY -> "%$clear%"
            STRICT -> clear
        }
    }

    /**
     * Конвертирует паттерн для поиска с помощью glob ('*'=любое число символов, '?'=один любой символ, '[chars]'=хотя бы один символ из chars, '[!chars]'=любой символ, кроме chars))
     */
    fun toGlobPattern(s: String): String {
        // Only '*' is stripped before wrapping; for example, STARTING_WITH on "fo*o" gives "foo*".
        val clear = s.replace("*", "")
        return when (this) {
            STARTING_WITH -> "$clear*"
            ENDING_WITH -> "*$clear"
            ANY -> "*$clear*"
            STRICT -> clear
        }
    }
}
