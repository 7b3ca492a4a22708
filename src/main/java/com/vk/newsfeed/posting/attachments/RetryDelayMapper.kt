/*
 * Turns each error emitted into attempts into a one-second timer. As a retryWhen handler, this
 * retries every failure after a pause, without limit.
 */
package com.vk.newsfeed.posting.attachments

import io.reactivex.Observable
import io.reactivex.functions.Function

internal object RetryDelayMapper : Function<Observable<Throwable>, Observable<*>> {
    override fun apply(attempts: Observable<Throwable>): Observable<*> =
    attempts.flatMap(DelayOneSecond)
}
