/*
 * Holds an ApiCall's server, key, path, token, uri, file size, start and end, and its three
 * timeouts, each read once when the connection is constructed.
 */
package com.vk.im.api.okhttp

import android.net.Uri
import com.vk.im.api.ApiCall

internal class LongPollConnection(call: ApiCall) {
    val server: String = call.server
    val key: String = call.key
    val path: String = call.path
    val token: String = call.token
    val uri: Uri = call.uri
    val fileSize: Long = call.fileSize
    val start: Long = call.start
    val end: Long = call.end
    val connectTimeout: Long = call.connectTimeout
    val readTimeout: Long = call.readTimeout
    val writeTimeout: Long = call.writeTimeout
}
