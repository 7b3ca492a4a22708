/*
 * Copies the segment of a URL that follows "//" into a builder the caller supplies, using a single
 * pass over the characters.
 */
package com.vk.im.ui.formatters

import com.vk.core.util.ThreadLocalProviders

object UrlPathParser {
    private val sb = ThreadLocalProviders.threadLocalOf {
        StringBuilder()
    }

    /**
     * Appends to [storage] the characters between the second and the third slash,
     * stopping at '?' or '#'.
     */
    @JvmStatic
    fun extractPath(url: CharSequence, storage: StringBuilder): Unit {
        val length = url.length

        var slashCount = 0
        var collecting = false
        var slashAllowed = true

        for (i in 0 until length) {
            val c = url[i]

            if (c == '/') {
                if (!slashAllowed) {
                    return
                }
                if (++slashCount == 2) {
                    slashAllowed = false
                    collecting = true
                }
            } else {
                if (c == '?' || c == '#') {
                    return
                }
                if (collecting) {
                    storage.append(c)
                }
            }
        }
    }
}
