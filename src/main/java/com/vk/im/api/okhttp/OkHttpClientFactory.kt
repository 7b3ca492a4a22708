package com.vk.im.api.okhttp

import com.vk.im.api.ApiConfig
import com.vk.im.api.log.LogLevel
import com.vk.im.api.utils.LogLevelMapper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * Derives the API's clients from the transport's client: each with its own timeouts and the
 * HTTP logging of the configured logger's level.
 */
class OkHttpClientFactory(val config: ApiConfig) {

    fun create(timeoutMs: Long): OkHttpClient {
        val logger = config.logger
        val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { logger.log(LogLevel.DEBUG, it, null) })
        logging.level = LogLevelMapper.levelMap[logger.level] ?: HttpLoggingInterceptor.Level.NONE
        return config.transport.httpClient.newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .addInterceptor(logging)
            .build()
    }
}
