/*
 * Shares one process-wide bus through which any object can be posted to every current subscriber.
 * Because it is backed by a PublishSubject, a subscriber only receives objects posted after it
 * subscribed.
 */
package com.vk.rxbinding

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class EventBus {
    private val subject: PublishSubject<Any>

    init {
        this.subject = PublishSubject.create<Any>()
    }

    fun post(o:Any) {
        this.subject.onNext(o)
    }

    fun observe(): Observable<Any> {
        return this.subject
    }

    companion object {
        @JvmStatic
        val instance = EventBus()
    }
}
