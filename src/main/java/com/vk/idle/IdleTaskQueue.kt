package com.vk.idle

import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

/**
 * Класс отвечает за то, чтобы запустить задачу при MessageQueue.IdleHandler,
 * то есть когда в главном потоке нет работы.
 */
object IdleTaskQueue : MessageQueue.IdleHandler {

    /**
     * Tasks may be offered from any thread, but they are polled and run only on the main thread
     * inside queueIdle.
     */
    private val queue: Queue<Runnable> = LinkedBlockingQueue()
    private val handler = Handler(Looper.getMainLooper())
    private var idleScheduled: Boolean = false

    fun postDelayed(task: Runnable, delay: Long) {
        // The task itself serves as the token.
        val token = task

        val runnable = Runnable {
            // This runs on the main looper, so Looper.myQueue() in scheduleIdle is the main
            // thread's queue.
            scheduleIdle(IdleTaskQueue)
            queue.offer(task)
        }

        // The task is queued after the given delay.
        val uptimeMillis = SystemClock.uptimeMillis() + delay

        handler.postAtTime(runnable, token, uptimeMillis)
    }

    override fun queueIdle(): Boolean {
        if (queue.isNotEmpty()) {
            queue.poll().run()
        }

        // Only one task runs per idle pass. Returning false unregisters this handler, so the flag
        // is cleared to let scheduleIdle add it again.
        idleScheduled = queue.isNotEmpty()
        return idleScheduled
    }

    private fun scheduleIdle(owner: IdleTaskQueue) {
        if (!idleScheduled) {
            idleScheduled = true
            Looper.myQueue().addIdleHandler(owner)
        }
    }
}
