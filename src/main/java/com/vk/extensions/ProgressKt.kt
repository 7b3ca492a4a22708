/*
 * Shows a progress dialog while an Observable subscription is running. On subscribe,
 * withProgressDialog posts a delayed show through ShowDelayedConsumer and ShowDelayedRunnable,
 * which ends in showProgress storing the dialog in progressDialog. The terminate, error and
 * finally hooks then cancel any pending show on the same main-thread Handler and post a dismiss.
 */
package com.vk.extensions

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.vk.core.util.ContextUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import sova.x.R
import sova.app.utils.L

/**
 * Holds only the most recently shown dialog. showProgress overwrites it, and dismissProgress
 * dismisses and clears it, so overlapping progress streams share this one slot.
 */
private var progressDialog: ProgressDialog? = null

/**
 * Errors are routed to EmptyConsumer and dropped, so a failing stream does not trigger RxJava's
 * missing-onError error.
 */
fun <T : Any> Observable<T>.subscribeSafely(onNext: (T) -> Unit): Disposable {
    return subscribe(FunctionConsumer(onNext), EmptyConsumer)
}

/**
 * Returns the stream unchanged when the context has no Activity. The dialog appears only if the
 * stream is still running delayMs after subscribe. For example, with the default 300 ms a request
 * that finishes in 200 ms never shows a dialog.
 */
fun <T : Any> Observable<T>.withProgressDialog(context: Context, delayMs: Long = 300L, messageRes: Int = R.string.loading, cancelable: Boolean = true, canceledOnTouchOutside: Boolean = false): Observable<T> {
    val handler = Handler(Looper.getMainLooper())
    val activity = ContextUtils.findActivityOrNull(context) ?: return this
    return doOnSubscribe(ShowDelayedConsumer<Disposable>(
            handler,
            activity, messageRes, cancelable, canceledOnTouchOutside, delayMs
    ))
            .doAfterTerminate(Action {
                // Removing every pending callback first cancels a not-yet-run show, so a show
                // cannot land after this dismiss.
                handler.removeCallbacksAndMessages(null)
                handler.post(DismissAfterTerminate)
            })
            .doOnError(Consumer<Throwable> {
                handler.removeCallbacksAndMessages(null)
                handler.post(DismissOnError)
            })
            .doFinally(Action {
                // doFinally also runs on dispose, which covers cancellation, where neither
                // terminate nor error fires.
                handler.removeCallbacksAndMessages(null)
                handler.post(DismissOnFinally)
            })
}

/**
 * The progress dialog with its defaults, delivering on the main thread: callers chain it after a
 * request's toObservable() (which runs on the io scheduler) and open screens in subscribe.
 */
fun <T : Any> Observable<T>.withProgressDefault(context: Context): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread()).withProgressDialog(context)
}

/**
 * A null slot makes this a no-op, so the three dismiss runnables can run back to back. Any
 * throwable is logged by L.d and swallowed.
 */
fun dismissProgress() {
    try {
        progressDialog?.dismiss()
        progressDialog = null
    } catch (t: Throwable) {
        L.d(t)
    }
}

/**
 * Runs on the main looper via ShowDelayedRunnable. Cancelling the dialog disposes the
 * subscription, which fires doFinally's dismiss as well as the direct dismissProgress here.
 */
fun showProgress(activity: Activity, messageRes: Int, cancelable: Boolean, canceledOnTouchOutside: Boolean, disposable: Disposable) {
    try {
        progressDialog = ProgressDialog(activity)
        progressDialog?.apply {
            setMessage(activity.resources.getString(messageRes))
            setCancelable(cancelable)
            setCanceledOnTouchOutside(canceledOnTouchOutside)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                window?.setBackgroundDrawableResource(R.drawable.transparent)
            }
            setOnCancelListener {
                disposable.dispose()
                dismissProgress()
            }
            show()
        }
    } catch (t: Throwable) {
        L.d(t)
    }
}

/**
 * Blocks the calling thread until the first item arrives; an empty stream or any error yields
 * null.
 */
fun <T : Any> Observable<T>.blockingGetOrNull(): T? {
    return try {
        blockingFirst()
    } catch (e: Throwable) {
        null
    }
}
