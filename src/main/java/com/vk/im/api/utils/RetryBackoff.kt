/*
 * Computes growing delays between retries. advance multiplies the delay, caps it at maxDelayMs and
 * adds random jitter. reset returns to minDelayMs with zero attempts.
 */
package com.vk.im.api.utils

import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.min

class RetryBackoff(private val minDelayMs: Long = TimeUnit.MILLISECONDS.toMillis(100),
                   private val maxDelayMs: Long = TimeUnit.MINUTES.toMillis(5),
                   private val multiplier: Float = 2f,
                   private val jitter: Float = 0.1f) {
    companion object {
        @JvmStatic
        fun create(): RetryBackoff {
            return RetryBackoff(500, 60_000, multiplier = 1.5f)
        }
    }

    private val random = Random(System.currentTimeMillis())

    var currentDelay = minDelayMs
        private set

    var attempts: Int = 0
        private set

    val isRetrying: Boolean
        get() = attempts > 0

    fun reset() {
        currentDelay = minDelayMs
        attempts = 0
    }

    // Grows the delay up to the maximum, then adds gaussian jitter.
    fun advance() {
        currentDelay = min(currentDelay * multiplier, maxDelayMs.toFloat()).toLong()
        // Jitter is added after the cap, so the delay can end up above maxDelayMs. With create,
        // 500 ms grows to 750 ms, and a gaussian of 0.5 then adds 37 ms, giving 787 ms.
        currentDelay += (currentDelay * jitter * random.nextGaussian()).toLong()
        attempts++
    }
}
