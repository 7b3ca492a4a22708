package com.vk.core.network.fixes

import com.vk.analytics.eventtracking.VkTracker
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Ловит IllegalArgumentException, в тексте которого есть "tls", отправляет его в трекер
 * и выбрасывает вместо него IOException.
 */
internal object TlsWorkaroundInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            return chain.proceed(chain.request())
        } catch (e: IllegalArgumentException) {
            // Only text containing "tls" in any case becomes IOException, keeping the original as
            // cause; others propagate unchanged.
            if (e.toString().contains("tls", ignoreCase = true)) {
                VkTracker.trackError(e)
                throw IOException("Workaround for Android O", e)
            } else {
                throw e
            }
        }
    }
}
