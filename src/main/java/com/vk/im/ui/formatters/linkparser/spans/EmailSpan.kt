/*
 * Link span carrying an email address; data-class equality compares only that address.
 */
package com.vk.im.ui.formatters.linkparser.spans

data class EmailSpan(val email: String?) : LinkSpan()
