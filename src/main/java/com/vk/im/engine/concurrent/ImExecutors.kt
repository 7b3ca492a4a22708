/*
 * Lazily creates the engine's shared executors: a single-thread scheduled executor, a single
 * notification thread, a cached I/O pool and an RxJava scheduler over that same pool. Kotlin's
 * default lazy is synchronized, so each one is built once, on first access.
 */
package com.vk.im.engine.concurrent

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object ImExecutors {
    private val scheduledExecutorDelegate = lazy {
        // The counter is read only inside this factory; the scheduled executor calls it again only
        // if its thread dies and must be replaced.
        var counter = 0
        Executors.newSingleThreadScheduledExecutor {
            Thread(it, "im-scheduled-thread-${counter++}")
        }
    }
    private val notificationDelegate = lazy {
        Executors.newSingleThreadExecutor {
            Thread(it, "im-notification-thread")
        }
    }
    private val ioDelegate = lazy {
        var counter = 0
        Executors.newCachedThreadPool {
            Thread(it, "im-pool-thread-${counter++}")
        }
    }
    private val schedulerDelegate = lazy {
        // Reading scheduler forces creation of io, so Rx work and direct io tasks share the same
        // cached threads.
        Schedulers.from(io)
    }

    val scheduledExecutor: ScheduledExecutorService by scheduledExecutorDelegate
    val notification: ExecutorService by notificationDelegate
    val io: ExecutorService by ioDelegate
    val scheduler: Scheduler by schedulerDelegate
}
