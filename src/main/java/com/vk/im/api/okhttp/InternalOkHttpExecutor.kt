package com.vk.im.api.okhttp

import com.vk.im.api.PingConfig
import com.vk.im.api.ProgressListener
import okhttp3.MediaType
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Adds the engine's own requests: long poll, resumable chunk upload and ping.
 */
class InternalOkHttpExecutor(clientFactory: OkHttpClientFactory) : OkHttpExecutor(clientFactory) {

    /**
     * Waits for long poll events. The server address comes without a scheme; the body is returned
     * as is.
     */
    @Throws(IOException::class)
    internal fun execute(settings: LongPollSettings): String? {
        val base = if (settings.url.contains("://")) settings.url else "https://" + settings.url
        val mode = settings.modes.fold(0) { acc, m -> acc or m.id }
        val waitSec = TimeUnit.MILLISECONDS.toSeconds(settings.timeout)
        val url = "$base?act=a_check&key=${settings.key}&ts=${settings.ts}&wait=$waitSec&mode=$mode&version=${settings.version}"
        // the server holds the request for up to `wait` seconds
        return readBody(newRequest(url).get().build(), settings.timeout + config.defaultTimeoutMs)
    }

    /**
     * Posts one chunk. True when the server answers that the whole file has arrived (200); a
     * chunk taken in the middle gets 201.
     */
    @Throws(IOException::class)
    internal fun execute(chunk: LongPollConnection, listener: ProgressListener?): Boolean {
        val body = UriBody(chunk.uri, MediaType.parse(chunk.path), chunk.start, chunk.end)
        val request = newRequest(chunk.server)
            .header("Content-Disposition", "attachment; filename=\"${chunk.key}\"")
            .header("Content-Range", "bytes ${chunk.start}-${chunk.end}/${chunk.fileSize}")
            .header("Session-ID", chunk.token)
            .post(ProgressBody(body, listener))
            .build()
        val timeout = maxOf(chunk.connectTimeout, chunk.readTimeout, chunk.writeTimeout)
        client(timeout).newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("chunk upload failed: HTTP " + response.code())
            }
            return response.code() == 200
        }
    }

    /** True when the ping url answers with a success code. */
    @Throws(IOException::class)
    fun execute(ping: PingConfig): Boolean {
        client(ping.timeout).newCall(Request.Builder().url(ping.pingUrl).head().build()).execute().use {
            return it.isSuccessful
        }
    }
}
