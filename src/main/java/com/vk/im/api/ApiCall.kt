/*
 * Holds one upload chunk's parameters, copied once from a ChunkUploadRequestBuilder and validated
 * before the object is usable. The builder's values can only be changed through its chained
 * setters. The constructor checks them in declaration order, so a missing uri fails before the
 * blank-url and range checks run. Timeouts and retry settings are fixed per instance, not taken
 * from the builder.
 */
package com.vk.im.api

import android.net.Uri
import java.util.concurrent.TimeUnit

/**
 * One chunk of a resumable upload: bytes [start]..[end] of the file at [uri] posted to the upload
 * server under the upload session [token].
 */
class ApiCall(builder: ChunkUploadRequestBuilder) {
    /** The upload url. */
    val server: String = builder.uploadUrl
    /** The file name. */
    val key: String = builder.fileName
    /** The mime type. */
    val path: String = builder.mimeType
    /** The upload session id. */
    val token: String = builder.sessionId
    /**
     * This initializer runs before the init block, so a builder without a uri throws here first.
     */
    val uri: Uri = builder.uri ?: throw IllegalArgumentException("uri is null")
    val fileSize: Long = builder.fileSize
    val start: Long = builder.start
    val end: Long = builder.end
    val resumable: Boolean = builder.resumable
    /**
     * That is 30000 ms to connect and 120000 ms each to read and write.
     */
    val connectTimeout: Long = TimeUnit.SECONDS.toMillis(30)
    val readTimeout: Long = TimeUnit.MINUTES.toMillis(2)
    val writeTimeout: Long = TimeUnit.MINUTES.toMillis(2)
    val retryCount: Int = 3
    val isNetworkRetry: Boolean = true

    init {
        require(server.isNotBlank()) { "Illegal uploadUrl value: $server" }
        // The range is inclusive: start 0, end 0 passes, start 5, end 4 fails, and any negative
        // start fails.
        require(start in 0..end) { "Illegal range: $start-$end" }
    }

    /**
     * Each setter returns the builder itself, so calls can be chained.
     */
    class ChunkUploadRequestBuilder {
        var uploadUrl = ""
            private set
        var fileName = ""
            private set
        var mimeType = ""
            private set
        var sessionId = ""
            private set
        var uri: Uri? = null
            private set
        var fileSize = 0L
            private set
        var start = 0L
            private set
        var end = 0L
            private set
        var resumable = false
            private set

        fun setUploadUrl(uploadUrl: String) = apply { this.uploadUrl = uploadUrl }
        fun setFileName(fileName: String) = apply { this.fileName = fileName }
        fun setMimeType(mimeType: String) = apply { this.mimeType = mimeType }
        fun setSessionId(sessionId: String) = apply { this.sessionId = sessionId }
        fun setUri(uri: Uri) = apply { this.uri = uri }
        fun setFileSize(fileSize: Long) = apply { this.fileSize = fileSize }
        fun setStart(start: Long) = apply { this.start = start }
        fun setEnd(end: Long) = apply { this.end = end }
        fun setResumable(resumable: Boolean) = apply { this.resumable = resumable }
    }
}
