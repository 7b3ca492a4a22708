/*
 * Holds the app's shared executors, all created together the first time the object is touched.
 * Three of them come from private factories that name their threads and log any exception escaping
 * a thread through VkTracker. The fourth reuses AsyncTask's pool rather than owning one.
 */
package com.vk.core.thread

import android.os.AsyncTask
import com.vk.analytics.eventtracking.VkTracker
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object ThreadPools {

    // Shared by the network and scheduled thread names
    private val threadCounter = AtomicInteger()

    /**
     * One thread at minimum priority, so queued tasks run one at a time.
     */
    @JvmField
    val lowPriorityScheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(LowPriorityThreadFactory)

    /**
     * Creates threads on demand and reuses idle ones, so the number of concurrent network calls is
     * not capped.
     */
    @JvmField
    val networkExecutor: ExecutorService =
        Executors.newCachedThreadPool(NetworkThreadFactory)

    /**
     * Cast from Executor; work submitted here shares the pool with every AsyncTask in the process.
     */
    @JvmField
    val asyncTaskExecutor: ExecutorService =
        AsyncTask.THREAD_POOL_EXECUTOR as ExecutorService

    @JvmField
    val scheduledExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(ScheduledThreadFactory)

    private object ScheduledThreadFactory : ThreadFactory {

        override fun newThread(worker: Runnable?): Thread {
            return Thread(worker, "vk-scheduled-thread-${threadCounter.getAndIncrement()}").apply {
                uncaughtExceptionHandler = ScheduledUncaughtHandler
            }
        }

        private object ScheduledUncaughtHandler : Thread.UncaughtExceptionHandler {

            override fun uncaughtException(t: Thread?, e: Throwable) {
                VkTracker.logException(e)
            }

        }

    }

    private object LowPriorityThreadFactory : ThreadFactory {

        override fun newThread(worker: Runnable?): Thread {
            // Every thread from this factory gets the same unnumbered name.
            return Thread(worker, "vk-low-priority-thread").apply {
                priority = Thread.MIN_PRIORITY
                uncaughtExceptionHandler = LowPriorityUncaughtHandler
            }
        }

        private object LowPriorityUncaughtHandler : Thread.UncaughtExceptionHandler {

            override fun uncaughtException(t: Thread?, e: Throwable) {
                VkTracker.logException(e)
            }

        }

    }

    private object NetworkThreadFactory : ThreadFactory {

        override fun newThread(worker: Runnable?): Thread {
            return Thread(worker, "vk-network-thread-${threadCounter.getAndIncrement()}").apply {
                uncaughtExceptionHandler = NetworkUncaughtHandler
            }
        }

        private object NetworkUncaughtHandler : Thread.UncaughtExceptionHandler {

            override fun uncaughtException(t: Thread?, e: Throwable) {
                VkTracker.logException(e)
            }

        }

    }

}
