/*
 * Carries a type code and string values in a Bundle; Sharing.share reads the "file", "ext" and
 * "link" keys.
 */
package com.vk.sharing.attachment

import android.os.Bundle

/**
 * What is shared: a type code and its values, e.g. `AttachmentInfo.Builder(11).put("link", url).build()`.
 */
class AttachmentInfo private constructor(val type: Int, private val values: Bundle) {

    /**
     * A key that was never put gives null.
     */
    fun getString(key: String): String? = values.getString(key)

    class Builder(private val type: Int) {
        private val values = Bundle()

        fun put(key: String, value: String?): Builder {
            values.putString(key, value)
            return this
        }

        // The Builder's own Bundle is handed over, not copied.
        fun build(): AttachmentInfo = AttachmentInfo(type, values)
    }

    companion object {
        const val TYPE_LINK = 11
        const val TYPE_DOCUMENT = 5
    }
}
