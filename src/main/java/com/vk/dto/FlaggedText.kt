/*
 * Holds a text with a nullable flag; only the text is readable.
 */
package com.vk.dto

class FlaggedText(private val flag: Boolean?, private val text: String?) {
    fun text(): String? = text
}
