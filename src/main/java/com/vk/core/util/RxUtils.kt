/*
 * RxJava helpers: consumers that log errors under a tag or ignore values, a blocking read of a
 * Maybe, and a Single built from a block.
 */
package com.vk.core.util

import android.util.Log
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Consumer

object RxUtils {

    @JvmStatic
    fun defaultErrorLogger(): Consumer<Throwable> = errorLogger("VK")

    @JvmStatic
    fun errorLogger(tag: String = "VK"): Consumer<Throwable> = Consumer { t -> Log.e(tag, t.message, t) }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R> emptyConsumer(): Consumer<R> = EmptyConsumer as Consumer<R>

    @JvmStatic
    fun <T> getOrNull(source: Maybe<T>): T? {
        return try {
            // Blocks the caller; an error and an empty Maybe both give null.
            source.blockingGet()
        } catch (t: Throwable) {
            null
        }
    }

    @JvmStatic
    fun <R : Any> toSingle(block: () -> R) = Single.create<R> {
        try {
            it.onSuccess(block())
        } catch (e: Exception) {
            it.onError(e)
        }
    }
}
