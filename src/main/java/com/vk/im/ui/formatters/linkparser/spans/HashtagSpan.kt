/*
 * Link span carrying a hashtag; data-class equality compares only the hashtag string.
 */
package com.vk.im.ui.formatters.linkparser.spans

data class HashtagSpan(val hashtag: String?) : LinkSpan()
