/*
 * Delayed task that shows the progress dialog with the consumer's settings, passing the
 * subscription so that cancelling the dialog disposes it.
 */
package com.vk.extensions

import io.reactivex.disposables.Disposable

class ShowDelayedRunnable(private val consumer: ShowDelayedConsumer<*>, private val disposable: Disposable) : Runnable {
    override fun run() {
        showProgress(consumer.activity, consumer.messageRes, consumer.cancelable, consumer.canceledOnTouchOutside, disposable)
    }
}
