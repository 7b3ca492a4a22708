/*
 * Link span carrying a run of numbers; equality compares only that string.
 */
package com.vk.im.ui.formatters.linkparser.spans

data class NumbersSpan(val numbers: String?) : LinkSpan()
