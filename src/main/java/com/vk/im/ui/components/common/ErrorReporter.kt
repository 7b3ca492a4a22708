/*
 * Turns throwables and notice ids into log entries and short toasts: report does both, the log
 * overloads only write to the log, and the show overloads resolve a string resource and toast it.
 * A toast is always shown on the main thread; calls from other threads post it through the
 * main-looper handler.
 */
package com.vk.im.ui.components.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.vk.core.util.AppContextHolder
import com.vk.im.ui.R
import java.io.IOException

/**
 * Tells the user about failed operations and notices, and writes them to the log.
 */
object ErrorReporter {
    private const val TAG = "ImErrorReporter"
    private val handler = Handler(Looper.getMainLooper())

    /** Logs the error and shows its text. */
    @JvmStatic
    fun report(t: Throwable) {
        log(t)
        show(t)
    }

    @JvmStatic
    fun log(t: Throwable) {
        Log.e(TAG, t.message, t)
    }

    @JvmStatic
    fun log(id: NotifyId) {
        Log.i(TAG, id.name)
    }

    @JvmStatic
    fun show(t: Throwable) {
        toast(getErrorText(t))
    }

    @JvmStatic
    fun show(id: NotifyId) {
        toast(getNotifyText(id))
    }

    @JvmStatic
    fun showNotify(id: NotifyId?) {
        id?.let { show(it) }
    }

    @JvmStatic
    fun showError(t: Throwable?) {
        t?.let { show(it) }
    }

    /** The text shown for an error: network failures and all others differ. */
    @JvmStatic
    fun getErrorText(t: Throwable?): String {
        // Any IOException subclass gets the network text; null and every other type get the
        // internal text.
        val res = if (t is IOException) R.string.vkim_error_network else R.string.vkim_error_internal
        return context().getString(res)
    }

    @JvmStatic
    fun getMessage(t: Throwable?): String = getErrorText(t)

    @JvmStatic
    fun message(t: Throwable?): String = getErrorText(t)

    /**
     * A when used as an expression must cover every NotifyId constant, so adding a constant
     * without a branch here fails compilation.
     */
    private fun getNotifyText(id: NotifyId): String = when (id) {
        NotifyId.COPY_TO_CLIPBOARD_DONE -> context().getString(R.string.vkim_copy_to_clipboard_done)
    }

    private fun context(): Context = AppContextHolder.appContext

    private fun toast(text: String) {
        val r = Runnable { Toast.makeText(context(), text, Toast.LENGTH_SHORT).show() }
        // Only the main thread runs the toast at once; any other thread posts it, so it appears
        // after the call has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else handler.post(r)
    }
}
