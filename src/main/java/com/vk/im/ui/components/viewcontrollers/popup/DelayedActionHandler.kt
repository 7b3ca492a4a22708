/*
 * Runs UI-thread actions either at once or after a short delay, tagging delayed ones with a token
 * so they can be cancelled. postAction wraps a lambda for postRunnable, which picks the delay and
 * hands off to schedule.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.os.Handler
import android.os.SystemClock
import android.support.annotation.UiThread

/**
 * This class provide handler to postAction after some delay in UIThread
 */
@UiThread
class DelayedActionHandler {

    private val handler = Handler()

    fun postAction(action: () -> Unit, token: Any, delayed: Boolean) {
        postRunnable(Runnable { action() }, token, delayed)
    }

    fun postRunnable(runnable: Runnable, token: Any, delayed: Boolean) {
        // The delay is a fixed 60 ms. With a false flag the runnable runs inline during this call,
        // so cancelPending can never undo it.
        val delay = if (delayed) 60L else 0L
        schedule(runnable, token, delay)
    }

    private fun schedule(runnable: Runnable, token: Any, delay: Long) {
        // post without delay
        if (delay <= 0L) {
            runnable.run()
            return
        }
        // post with delay
        val timestamp = SystemClock.uptimeMillis() + delay
        // postAtTime works on the uptime clock, so the target is now plus delay; for example, 1000
        // + 60 = 1060.
        handler.postAtTime(runnable, token, timestamp)
    }

    fun cancelPending(token: Any) {
        handler.removeCallbacksAndMessages(token)
    }
}
