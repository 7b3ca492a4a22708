/*
 * All members are synchronized, so a configurator never runs while the client is being built.
 */
package com.vk.im.api.multipart

import com.vk.im.api.HttpClientProvider
import okhttp3.OkHttpClient

/**
 * Keeps its own OkHttp client; each configurator rebuilds it.
 */
class DefaultHttpTransport : HttpClientProvider {
    private var builder = OkHttpClient.Builder()
    private var client: OkHttpClient? = null

    @Synchronized
    override fun addConfigurator(configurator: HttpClientProvider.ClientConfigurator) {
        builder = configurator.configure(builder)
        // Dropping the cached client makes the next getHttpClient build from the updated builder.
        client = null
    }

    @Synchronized
    override fun getHttpClient(): OkHttpClient {
        // Builds lazily and caches until the next configurator.
        return client ?: builder.build().also { client = it }
    }
}
