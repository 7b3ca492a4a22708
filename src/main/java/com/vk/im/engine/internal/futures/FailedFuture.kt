package com.vk.im.engine.internal.futures

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * A future that is done from the start and fails with [error].
 */
class FailedFuture<V>(private val error: Throwable) : Future<V> {
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false

    override fun isCancelled(): Boolean = false

    override fun isDone(): Boolean = true

    override fun get(): V = throw ExecutionException(error)

    override fun get(timeout: Long, unit: TimeUnit): V = get()
}
