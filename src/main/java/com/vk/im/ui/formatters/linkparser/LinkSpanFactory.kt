/*
 * Builds the span object for each link kind; the rules shown skip any match for which it returns
 * null.
 */
package com.vk.im.ui.formatters.linkparser

import com.vk.im.engine.models.Member

interface LinkSpanFactory {
    fun mentionSpan(member: Member, text: String): Any?
    fun urlSpan(address: String): Any?

    fun emailSpan(address: String): Any?
    fun hashtagSpan(hashtag: String): Any?

    fun phoneSpan(phone: String): Any?
    fun numbersSpan(numbers: String): Any?
}
