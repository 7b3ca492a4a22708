/*
 * Every request starts from newRequest, which adds the shared headers. It is sent through a client
 * cached per timeout and built by the factory, and its body is read as a string. The token and
 * secret start from the config, can be replaced at any time through setCredentials, and each
 * method call reads the token current when it runs. Request bodies stream from content URIs
 * through UriBody, optionally wrapped in ProgressBody to report bytes sent.
 */
package com.vk.im.api.okhttp

import android.net.Uri
import com.vk.im.api.ApiMethod
import com.vk.im.api.ProgressListener
import com.vk.im.api.chain.CaptchaInfo
import com.vk.im.api.exceptions.VKLocalIOException
import com.vk.im.api.multipart.MultipartEntryFile
import com.vk.im.api.multipart.MultipartEntryText
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends the API's HTTP requests: method calls to <host>/method/<name> and multipart posts to
 * upload servers.
 */
open class OkHttpExecutor(protected val clientFactory: OkHttpClientFactory) {
    protected val config = clientFactory.config
    /**
     * Concurrent maps let headers be set and clients be created while other threads send requests.
     */
    private val headers = ConcurrentHashMap<String, String>()
    /**
     * One client per distinct timeout in milliseconds, reused by all later requests with that
     * timeout.
     */
    private val clients = ConcurrentHashMap<Long, OkHttpClient>()

    @Volatile
    private var accessToken: String = config.accessToken

    @Volatile
    private var secret: String = config.secret

    fun setHeader(name: String, value: String) {
        headers[name] = value
    }

    fun setCredentials(accessToken: String, secret: String) {
        this.accessToken = accessToken
        this.secret = secret
    }

    protected fun client(timeoutMs: Long): OkHttpClient {
        // A zero or negative timeout means the default, so client(0) and client(defaultTimeoutMs)
        // share one cached client.
        val timeout = if (timeoutMs > 0) timeoutMs else config.defaultTimeoutMs
        return clients.getOrPut(timeout) { clientFactory.create(timeout) }
    }

    protected fun newRequest(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
        // A header with a name already in the builder is replaced, not added a second time.
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        return builder
    }

    @Throws(IOException::class)
    protected fun readBody(request: Request, timeoutMs: Long): String? {
        // The response is closed on return; a response without a body gives null.
        client(timeoutMs).newCall(request).execute().use { response ->
            return response.body()?.string()
        }
    }

    /** The API host of the configuration, with a scheme and a trailing slash. */
    fun apiHost(): String {
        var host = config.httpApiHost
        if (!host.contains("://")) host = "https://$host"
        if (!host.endsWith("/")) host = "$host/"
        return host
    }

    /**
     * Calls [call] with its parameters plus version, language, device id, token and the captcha
     * answer, if any. Returns the response body.
     */
    @Throws(IOException::class)
    fun execute(call: ApiMethod, captcha: CaptchaInfo, deviceId: String, lang: String): String? {
        val form = FormBody.Builder()
        for ((name, value) in call.params) {
            form.add(name, value)
        }
        form.add("v", call.version)
        form.add("lang", lang)
        // An empty device id or token is left out of the form instead of being sent empty.
        if (deviceId.isNotEmpty()) form.add("device_id", deviceId)
        if (accessToken.isNotEmpty()) form.add("access_token", accessToken)
        // The captcha pair is sent only when the answer is complete, that is, after the server
        // asked for one.
        if (captcha.isComplete()) {
            form.add("captcha_sid", captcha.sid)
            form.add("captcha_key", captcha.key)
        }
        val request = newRequest(apiHost() + "method/" + call.method).post(form.build()).build()
        return readBody(request, config.defaultTimeoutMs)
    }

    /**
     * Posts the request's entries as multipart/form-data, reporting the bytes sent to [listener].
     */
    @Throws(IOException::class)
    internal fun execute(request: LongPollSnapshot, listener: ProgressListener?): String? {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        // A file entry without a file name uses the entry's form name as its file name.
        for ((name, entry) in request.updates) {
            when (entry) {
                is MultipartEntryText -> body.addFormDataPart(name, entry.text)
                is MultipartEntryFile -> body.addFormDataPart(name, entry.fileName ?: name, UriBody(entry.uri, null))
            }
        }
        // A positive ts on the request is used as the timeout in milliseconds; otherwise
        // postRequestsTimeout applies.
        val timeout = if (request.ts > 0) request.ts else config.postRequestsTimeout
        val post = newRequest(request.server).post(ProgressBody(body.build(), listener)).build()
        return readBody(post, timeout)
    }

    /** The bytes [start]..[end] (inclusive; all when end < 0) of the content at [uri]. */
    protected inner class UriBody(
        private val uri: Uri,
        private val type: MediaType?,
        private val start: Long = 0,
        private val end: Long = -1
    ) : RequestBody() {
        /**
         * Without a given type the content is sent as application/octet-stream.
         */
        override fun contentType(): MediaType? = type ?: MediaType.parse("application/octet-stream")

        /**
         * With start 0 and end 1023 the length is 1024; -1 tells OkHttp the length is unknown.
         */
        override fun contentLength(): Long = if (end >= 0) end - start + 1 else -1

        override fun writeTo(sink: BufferedSink) {
            // Failures to open the content are wrapped as local I/O errors, so callers can tell
            // them apart from network errors.
            val input = try {
                config.context.contentResolver.openInputStream(uri) ?: throw VKLocalIOException("can't open $uri")
            } catch (e: IOException) {
                throw VKLocalIOException(e)
            } catch (e: SecurityException) {
                throw VKLocalIOException(e)
            }
            Okio.source(input).use { source ->
                val buffered = Okio.buffer(source)
                // Bytes before start are read and discarded, so the chunk begins at its own
                // offset.
                buffered.skip(start)
                if (end >= 0) {
                    // Writes exactly the inclusive range; content shorter than that makes Okio
                    // throw EOFException.
                    sink.write(buffered, end - start + 1)
                } else {
                    sink.writeAll(buffered)
                }
            }
        }
    }

    /** Passes the body through, telling [listener] how many bytes are written. */
    protected class ProgressBody(private val body: RequestBody, private val listener: ProgressListener?) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // Without a listener there is nothing to count, so the body is written straight
            // through.
            if (listener == null) {
                body.writeTo(sink)
                return
            }
            // When the wrapped body's length is unknown, the listener receives -1 as the total.
            val total = contentLength().toInt()
            val counting = object : okio.ForwardingSink(sink) {
                var written = 0L
                // The count grows only after the bytes are passed on, so progress never runs ahead
                // of what was written.
                override fun write(source: okio.Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    listener.onProgress(total, written.toInt())
                }
            }
            val buffered = Okio.buffer(counting)
            body.writeTo(buffered)
            // Flushing pushes the last buffered bytes through the counting sink, so the final
            // progress call is made.
            buffered.flush()
        }
    }
}
