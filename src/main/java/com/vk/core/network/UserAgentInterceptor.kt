/*
 * OkHttp interceptor that sets the User-Agent header on each request to a fixed string, replacing
 * any existing value, and then continues the chain.
 */
package com.vk.core.network

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(
        private val userAgent: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
                chain.request().newBuilder()
                        .header("User-Agent", userAgent)
                        .build()
        )
    }
}
