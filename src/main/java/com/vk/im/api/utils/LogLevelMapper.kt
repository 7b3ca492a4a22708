/*
 * Maps each LogLevel to an OkHttp logging level; the map is filled once, when the object is first
 * used.
 */
package com.vk.im.api.utils

import android.support.v4.util.ArrayMap
import com.vk.im.api.log.LogLevel
import okhttp3.logging.HttpLoggingInterceptor

internal object LogLevelMapper {
    @JvmStatic
    val levelMap = ArrayMap<LogLevel, HttpLoggingInterceptor.Level>()

    init {
        levelMap[LogLevel.NONE] = HttpLoggingInterceptor.Level.NONE
        // ERROR logs no HTTP traffic, and each higher level logs more, up to full bodies at
        // VERBOSE.
        levelMap[LogLevel.ERROR] = HttpLoggingInterceptor.Level.NONE
        levelMap[LogLevel.WARNING] = HttpLoggingInterceptor.Level.BASIC
        levelMap[LogLevel.DEBUG] = HttpLoggingInterceptor.Level.HEADERS
        levelMap[LogLevel.VERBOSE] = HttpLoggingInterceptor.Level.BODY
    }
}
