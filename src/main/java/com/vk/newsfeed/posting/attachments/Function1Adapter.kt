/*
 * Wraps a Kotlin lambda as an RxJava Function that calls it unchanged.
 */
package com.vk.newsfeed.posting.attachments

import io.reactivex.functions.Function

internal class Function1Adapter<T : Any, R : Any>(private val function: (T) -> R) : Function<T, R> {
    override fun apply(t: T) = function(t)
}
