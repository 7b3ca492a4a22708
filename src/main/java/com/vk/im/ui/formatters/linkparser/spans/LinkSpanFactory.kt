/*
 * Implements the parser's span factory by wrapping each matched value in the span class of the
 * same kind from this package; each method returns a new span typed as Any, so callers can attach
 * it without knowing its class.
 */
package com.vk.im.ui.formatters.linkparser.spans

import com.vk.im.engine.models.Member

class LinkSpanFactory : com.vk.im.ui.formatters.linkparser.LinkSpanFactory {
    override fun mentionSpan(member: Member, title: String): Any {
        return MentionSpan(member, title)
    }

    override fun urlSpan(url: String): Any {
        return UrlSpan(url)
    }

    override fun emailSpan(email: String): Any {
        return EmailSpan(email)
    }

    override fun hashtagSpan(hashtag: String): Any {
        return HashtagSpan(hashtag)
    }

    override fun phoneSpan(phone: String): Any {
        return PhoneSpan(phone)
    }

    override fun numbersSpan(numbers: String): Any {
        return NumbersSpan(numbers)
    }
}
