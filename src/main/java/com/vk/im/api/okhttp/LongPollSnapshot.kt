/*
 * Copies the request's url, params and timeoutMs into read-only properties at construction.
 */
package com.vk.im.api.okhttp

import com.vk.im.api.ApiRequest2
import com.vk.im.api.multipart.MultipartEntry

internal class LongPollSnapshot(request: ApiRequest2) {
    val server: String = request.url
    val updates: Map<String, MultipartEntry> = request.params
    val ts: Long = request.timeoutMs
}
