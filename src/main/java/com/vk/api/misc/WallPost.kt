/*
 * Builds a wall post request from a URI's query string plus fixed device, ad-mark and version
 * values, then parses the created entry. After construction, callers pass the URI to addUriParams,
 * which returns the same request for chaining. The parser raises the first execute error as an
 * exception. Otherwise it builds a NewsEntry from the first response element, using the owners map
 * given at construction.
 */
package com.vk.api.misc

import android.net.Uri
import android.util.SparseArray
import com.vk.core.extensions.UriExt
import com.vk.dto.newsfeed.Owner
import org.json.JSONObject
import sova.x.NewsEntry
import sova.api.APIException
import sova.api.ApiRequest2

class WallPost(private val owners: SparseArray<Owner>?) : ApiRequest2<NewsEntry?>("execute.wallPost") {

    init {
        // Joins four Build fields with colons, as brand:manufacturer:model:product.
        param("device", android.os.Build.BRAND + ":" + android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":" + android.os.Build.PRODUCT)
        param("mark_as_ads", "0")
        param("v", "5.84")
    }

    fun addUriParams(str: String?): WallPost {
        var uri: Uri? = null
        try {
            uri = Uri.parse(str)
        } catch (e: NullPointerException) {
            // a null string yields no parameters
        }

        if (uri != null) {
            val it = uri.queryParameterNames
            if (it != null) {
                for (key in it) {
                    // Keys with no value from UriExt are skipped.
                    val value = UriExt.queryParameter(uri, key) ?: continue
                    param(key, value)
                }
            }
        }
        return this
    }

    override fun parseResponse(data: JSONObject?): NewsEntry? {
        val err = data?.optJSONArray("execute_errors")
        if (err != null && err.length() > 0) {
            val ex1 = err.optJSONObject(0)
            throw APIException(ex1?.optInt("error_code") ?: 0, ex1?.optString("error_msg") ?: "")
        }
        val res = data?.optJSONArray("response")
        return NewsEntry(res?.optJSONObject(0), null, owners)
    }

    companion object
}
