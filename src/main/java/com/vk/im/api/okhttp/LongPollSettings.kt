/*
 * Copies a LongPollConfig and checks it on construction. It throws IllegalArgumentException when
 * url, key or version is blank, ts is negative, or timeout is not positive.
 */
package com.vk.im.api.okhttp

import com.vk.im.api.LongPollConfig
import com.vk.im.api.LongPollMode

internal class LongPollSettings(config: LongPollConfig) {
    val url: String = config.url
    val key: String = config.key
    val ts: Long = config.ts
    val timeout: Long = config.timeout
    val modes: Set<LongPollMode> = config.modes
    val version: String = config.version

    init {
        if (url.isBlank()) {
            throw IllegalArgumentException("Illegal url value: $url")
        }
        if (key.isBlank()) {
            throw IllegalArgumentException("Illegal key value: $key")
        }
        // A ts of 0 passes while a timeout of 0 fails. modes is not checked and may be empty.
        if (ts < 0L) {
            throw IllegalArgumentException("Illegal ts value: $ts")
        }
        if (timeout <= 0L) {
            throw IllegalArgumentException("Illegal timeout value: $timeout")
        }
        if (version.isBlank()) {
            throw IllegalArgumentException("Illegal version value: $version")
        }
    }
}
