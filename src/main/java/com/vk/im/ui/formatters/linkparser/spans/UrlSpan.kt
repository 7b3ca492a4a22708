/*
 * Link span carrying a URL; equality compares only the URL, which may be null.
 */
package com.vk.im.ui.formatters.linkparser.spans

data class UrlSpan(val url: String?) : LinkSpan()
