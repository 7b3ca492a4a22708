/*
 * Adapts a Kotlin lambda to an RxJava Function; apply passes its argument straight through.
 */
package com.vk.newsfeed.posting.attachments

import io.reactivex.functions.Function

internal class Function1Bridge<T : Any, R : Any>(
    private val function: (T) -> R
) : Function<T, R> {
    override fun apply(t: T) = function(t)
}
