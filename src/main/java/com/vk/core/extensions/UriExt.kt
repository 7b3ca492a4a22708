package com.vk.core.extensions

import android.net.Uri

/**
 * Reading the query of a URI.
 */
object UriExt {

    /** The value of the query parameter key; null when it is absent or has no value ("a&b=1" gives null for a). */
    @JvmStatic
    fun queryParameter(uri: Uri, key: String): String? = uri.getQueryParameter(key)?.takeIf { it.isNotEmpty() }
}
