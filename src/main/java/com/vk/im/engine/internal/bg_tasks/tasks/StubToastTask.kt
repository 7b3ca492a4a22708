/*
 * Test background task that reports its outcome with a toast. On execute it first waits, then
 * shows the toast; on reject it shows the toast at once. After the toast it calls the optional
 * callback supplied at construction. Its delay is expireTimeout, and every toast is posted to the
 * main thread.
 */
package com.vk.im.engine.internal.bg_tasks.tasks

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.vk.core.util.AppContextHolder
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.bg_tasks.BgTask

class StubToastTask(
    val expireTimeout: Long,
    val executionTime: Long,
    val debugTaskId: Long,
    private val onExecute: (EngineApi, StubToastTask) -> Unit = { _, _ -> },
    private val onReject: (EngineApi, StubToastTask) -> Unit = { _, _ -> }
) : BgTask() {

    override fun getDelay(engine: EngineApi): Long = expireTimeout

    override fun onReject(engine: EngineApi, cause: Throwable) {
        showToast("reject")
        onReject.invoke(engine, this)
    }

    override fun execute(engine: EngineApi) {
        // Thread.sleep blocks whichever thread runs execute for executionTime milliseconds before
        // the toast and the onExecute callback.
        Thread.sleep(executionTime)
        showToast("execute")
        onExecute(engine, this)
    }

    private fun showToast(text: String) {
        // Android toasts must be shown from the main looper, so the toast is posted there. Because
        // post returns at once, the callbacks run on the calling thread without waiting for the
        // toast.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                AppContextHolder.appContext,
                "$text $debugTaskId (timeout - $expireTimeout, time - $executionTime)",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun toString(): String {
        return "StubToastTaskForTest(expireTimeout=$expireTimeout, executionTime=$executionTime, debugTaskId=$debugTaskId)"
    }

    override fun getTaskType(): String = "stub test task queue"

    companion object
}
