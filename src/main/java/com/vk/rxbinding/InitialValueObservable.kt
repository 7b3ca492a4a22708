/*
 * An Observable that, on subscribe, first lets the subclass attach the observer and then emits the
 * current value. asObservable gives the later events without that first value.
 */
package com.vk.rxbinding

import io.reactivex.Observable
import io.reactivex.Observer

abstract class InitialValueObservable<T> : Observable<T>() {
    final override fun subscribeActual(observer:Observer<in T>) {
        // Attaching first means the observer gets its onSubscribe callback before the initial
        // onNext.
        this.onSubscribe(observer)
        observer.onNext(this.initialValue())
    }

    protected abstract fun initialValue(): T

    protected abstract fun onSubscribe(observer:Observer<in T>)

    // Emits the same events as this observable, without the initial value.
    fun asObservable(): Observable<T> {
        return object : Observable<T>() {
            override fun subscribeActual(observer:Observer<in T>) {
                this@InitialValueObservable.onSubscribe(observer)
            }
        }
    }
}
