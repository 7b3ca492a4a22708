/*
 * Builds a suggestion key by prefixing a string, so "cat" becomes "suggestion_cat".
 */
package com.vk.dto.stickers

object SuggestionKeys {
    @JvmStatic
    fun String.toSuggestionKey(): String = "suggestion_$this"
}
