/*
 * Subscribe hook that schedules the progress dialog. On accept it posts a ShowDelayedRunnable
 * after delayMs. The dialog settings are internal so that runnable can read them, and
 * withProgressDialog's end hooks cancel the post by clearing the handler.
 */
package com.vk.extensions

import android.app.Activity
import android.os.Handler
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class ShowDelayedConsumer<T : Any>(private val handler: Handler,
                                 internal val activity: Activity,
                                 internal val messageRes: Int,
                                 internal val cancelable: Boolean,
                                 internal val canceledOnTouchOutside: Boolean,
                                 private val delayMs: Long) : Consumer<T> {
    override fun accept(t: T) {
        // The value must be a Disposable, or the cast throws.
        handler.postDelayed(ShowDelayedRunnable(this, t as Disposable), delayMs)
    }
}
