/*
 * Link span carrying a phone number; equality compares only that string.
 */
package com.vk.im.ui.formatters.linkparser.spans

data class PhoneSpan(val phone: String?) : LinkSpan()
