/*
 * Maps any error to a timer that emits 0 once, after one second; the error itself is ignored.
 */
package com.vk.newsfeed.posting.attachments

import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

internal object DelayOneSecond : Function<Throwable, Observable<Long>> {
    override fun apply(throwable: Throwable): Observable<Long> =
        Observable.timer(1L, TimeUnit.SECONDS)
}
