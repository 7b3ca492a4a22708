/*
 * Link kinds that a LinkFormatter can be limited to, each keyed to one rule.
 */
package com.vk.im.ui.formatters.linkparser

enum class LinkType {
    MENTION,
    URL,
    EMAIL,
    HASHTAG,
    PHONE,
    NUMBERS
}
