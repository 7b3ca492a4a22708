/*
 * Runs background tasks and commands either on per-queue executors with one thread each or on a
 * shared cached pool, with one scheduled thread for cancellations and timeouts. submitTask records
 * each task's future and completion callback in concurrent maps. The task body rejects the task on
 * failure, then removeTask drops both entries and fires the callback, and applyStartDelay spaces
 * out tasks of the same type. cancelTasks, expiry and start-delay timeouts all post cancel
 * callables to the scheduled executor rather than cancelling inline. After shutdown sets the
 * terminated flag, submitTask throws and running bodies skip their cleanup.
 */
package com.vk.im.engine.internal.bg_tasks

import android.os.SystemClock
import android.support.annotation.VisibleForTesting
import com.vk.core.util.EmptyUtils
import com.vk.core.util.ThrowableUtils
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.Command
import com.vk.im.engine.exceptions.CancelBgTaskException
import com.vk.im.engine.exceptions.ImEngineException
import com.vk.im.engine.exceptions.ImEngineExceptions
import com.vk.im.engine.internal.causation.Causation
import com.vk.im.engine.internal.causation.CausationFactory
import com.vk.im.log.LogManager
import com.vk.im.log.Logger
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Every executor comes from the injected factories: queue executors on first use of a name, the
 * cached and scheduled pools lazily.
 */
internal class BgTaskExecutor @VisibleForTesting private constructor(
    private val imEnv: EngineApi,
    private val executionTracker: EmptyUtils,
    private val lock: Lock2,
    private val queueExecutorFactory: (queueName: String) -> ExecutorService,
    private val nullQueueExecutorFactory: () -> ExecutorService,
    private val scheduledExecutorFactory: () -> ScheduledExecutorService,
    private val logger: Logger) {

    constructor(imEnv: EngineApi) : this(
            imEnv = imEnv,
            executionTracker = EmptyUtils(),
            lock = Lock2(),
            queueExecutorFactory = NamedQueuePoolFactory(),
            nullQueueExecutorFactory = CachedPoolFactory(),
            scheduledExecutorFactory = ScheduledPoolFactory(),
            logger = LogManager.getLogger("ImTaskExecutor[BG]"))

    internal class Lock2

    class NamedQueuePoolFactory : ((String) -> ExecutorService) {
        override fun invoke(queueName: String): ExecutorService {
            // Core size 0 and max 1 give at most one thread per queue name, so a queue's tasks run
            // one at a time in submission order; an idle thread exits after 60 seconds and the
            // unbounded queue never rejects for capacity.
            return ThreadPoolExecutor(0, 1, 60L,
                    TimeUnit.SECONDS, LinkedBlockingQueue(),
                    ThreadFactory { Thread(it, "im-tasks-thread-$queueName") })
        }
    }

    class CachedPoolFactory : (() -> ExecutorService) {
        override fun invoke(): ExecutorService {
            // counter is captured by the thread factory, so threads of one pool are numbered 0, 1,
            // 2 and so on.
            var counter = 0
            return Executors.newCachedThreadPool(ThreadFactory { Thread(it, "im-tasks-pool-thread-${counter++}") })
        }
    }

    class ScheduledPoolFactory : (() -> ScheduledExecutorService) {
        override fun invoke(): ScheduledExecutorService {
            // One thread, so cancel callables and timeouts run strictly one after another.
            return Executors.newScheduledThreadPool(1)
        }
    }

    /**
     * Volatile because task bodies read it on worker threads without holding the monitor.
     */
    @Volatile
    private var terminated: Boolean = false
    /**
     * Holds an entry from submission until removeTask; serves as the duplicate check in submitTask
     * and the active check in hasActiveTasks.
     */
    private val futures = ConcurrentHashMap<BgTask, Future<Unit>>()
    /**
     * Each callback is invoked at most once, when removeTask takes it out.
     */
    private val cancelCallbacks = ConcurrentHashMap<BgTask, (() -> Unit)>()
    private val queueExecutors = ConcurrentHashMap<String, ExecutorService>()
    /**
     * Keyed by task type; uptime milliseconds at which applyStartDelay last let a task of that
     * type finish.
     */
    private val lastExecutionTimes = ConcurrentHashMap<String, Long>()
    private val cachedExecutor: ExecutorService by lazy { nullQueueExecutorFactory() }
    private val scheduledExecutor: ScheduledExecutorService by lazy { scheduledExecutorFactory() }

    @Synchronized
    fun hasActiveTasks(): Boolean {
        return futures.isNotEmpty()
    }

    @Synchronized
    fun shutdown() {
        this.terminated = true

        val queueExecutors = this.queueExecutors.values
        // Every pool is told to stop, interrupting running work and dropping queued work, before
        // any wait begins; each wait lasts up to 10 seconds, so two queues plus the two pools can
        // take up to 40 seconds.
        queueExecutors.forEach { it.shutdownNow() }
        cachedExecutor.shutdownNow()
        scheduledExecutor.shutdownNow()
        try {
            queueExecutors.forEach { it.awaitTermination(10L, TimeUnit.SECONDS) }
            cachedExecutor.awaitTermination(10L, TimeUnit.SECONDS)
            scheduledExecutor.awaitTermination(10L, TimeUnit.SECONDS)
        } catch (ie: InterruptedException) {
            // An interrupt during waiting is logged and reported, and cleanup still continues
            // below.
            val e = ImEngineException("Failed to wait for TaskExecutor termination", ie)
            logger.error(e)
            imEnv.imConfig.eventTracker.logError(e)
        }

        // Maps are cleared without invoking the remaining cancel callbacks.
        this.futures.clear()
        this.cancelCallbacks.clear()
        this.queueExecutors.clear()
    }

    @Synchronized
    fun findTask(filter: (task: BgTask) -> Boolean): Future<Unit>? {
        // Returns the first match in ConcurrentHashMap iteration order, which is unspecified when
        // several tasks match.
        futures.entries.forEach { (task, future) ->
            if (filter(task)) return future
        }
        return null
    }

    @Synchronized
    fun findTasks(filter: (task: BgTask) -> Boolean): List<Future<*>> {
        return futures.entries.filter { (task, _) -> filter(task) }.map { it.value }
    }

    @Synchronized
    fun cancelTasks(reason: String, filter: (task: BgTask) -> Boolean): List<Future<*>> {
        // Already-cancelled futures are skipped without calling the filter.
        val futuresToCancel = futures
                .entries
                .filter { (task, future) ->
                    var needCancel = false
                    if (!future.isCancelled) {
                        needCancel = filter(task)
                    }
                    needCancel
                }
                .associate { it.toPair() }

        // The returned futures belong to the cancel callables, not to the tasks; each completes
        // once its cancel attempt has run on the scheduled thread.
        val res = futuresToCancel.map { (task, _) ->
            logger.debug("cancellation requested with $reason")
            scheduledExecutor.submit(createCancelCallable(task, reason))
        }
        return res.toList()
    }

    @Synchronized
    fun submitTask(task: BgTask, callback: () -> Unit): Future<Unit> {
        if (terminated) {
            throw IllegalStateException("Already terminated!")
        }
        if (futures.containsKey(task)) {
            throw IllegalArgumentException("Trying to submit already submitted task!")
        }
        // Registered first so the callback also fires for expired tasks, which are removed by the
        // cancel callable.
        cancelCallbacks[task] = callback
        val executor = getExecutor(task.getTaskType())
        // An expired task gets a FutureTask over EmptyCallable that is never executed, so the
        // posted cancel succeeds, rejects it with "already expired" and removes it.
        val future = if (isExpired(task)) {
            val res = FutureTask(EmptyCallable)
            futures[task] = res
            scheduledExecutor.submit(createCancelCallable(task, "already expired"))
            res
        } else {
            val res = FutureTask(createTaskCallable(task, task.getCause()) {
                // Shutdown may have happened while the task sat in the queue; then nothing runs
                // and nothing is cleaned up.
                if (terminated) return@createTaskCallable
                // execThrowable is the task's failure; removeException is a failure while logging
                // it, rethrown only after cleanup.
                var execThrowable: Throwable? = null
                var removeException: Throwable? = null
                try {
                    task.run(imEnv)
                } catch (t: Throwable) {
                    execThrowable = t
                    try {
                        logError("failed '${task.javaClass.simpleName}'", ThrowableUtils.attachCause(
                                t,
                                task.getCause()?.throwable))
                    } catch (t: Throwable) {
                        removeException = t
                    }
                }
                if (execThrowable != null) {
                    // check if we have't already terminated
                    val isTerminated = terminated
                    // Rejection is skipped after shutdown or when the task is already rejected.
                    if (!isTerminated && !task.isRejected) {
                        try {
                            task.reject(imEnv, execThrowable)
                        } catch (rejectException: Throwable) {
                            logError("Failed to reject ${task.javaClass.simpleName}",
                                    ThrowableUtils.attachCause(
                                            rejectException,
                                            task.getCause()?.throwable))
                        }
                        // A failed restorable task cancels later tasks of its type, e.g. if type X
                        // sequence 5 fails, sequences 6 and 7 of X are cancelled and 4 is
                        // untouched. cancelTasks takes the executor monitor from this worker
                        // thread.
                        if (task.isRestorable()) {
                            cancelTasks("cancel subsequent tasks") {
                                it.getTaskType() == task.getTaskType() && it.sequence > task.sequence
                            }
                        }
                    }
                    // After shutdown the entries are left for shutdown to clear.
                    if (!isTerminated) {
                        removeTask(task)
                        // applyStartDelay sleeps on this worker thread, so on a named queue it
                        // holds back that queue's next task.
                        applyStartDelay(task)
                    }
                } else {
                    removeTask(task)
                    applyStartDelay(task)
                }
                if (removeException != null) {
                    throw removeException
                }
            }
            )
            // Stored before execute so that a task finishing at once still finds its entry in
            // removeTask.
            futures[task] = res
            executor.execute(res)
            // Cancels the task if it has not finished when its delay runs out: with a delay of
            // 5000 ms and createdAt 1200 ms ago, the cancel runs in 3800 ms. If the task is
            // already removed, the cancel callable finds no entry and does nothing.
            if (task.hasStartDelay(imEnv)) {
                scheduledExecutor.schedule(
                        createCancelCallable(task, "execute timeout passed"),
                        getTimeoutDelay(task),
                        TimeUnit.MILLISECONDS)
            }
            res
        }
        return future
    }

    @Synchronized
    fun <V> submitCommand(cmd: Command<V>): Future<V> {
        // Causation is set on imEnv on the caller's thread; a separate instance goes to the
        // callable for attaching to logged errors.
        imEnv.setCausation(CausationFactory.create(cmd.causation))
        val executor = getExecutor(cmd.getQueueName())
        val future = executor.submit(
                createTaskCallable(cmd, CausationFactory.create(cmd.causation)) {
                    cmd.execute(imEnv)
                })
        // Failures of cmd surface from get() wrapped in ExecutionException, as
        // ExecutorService.submit does.
        return future
    }

    /**
     * Not synchronized and runs on the caller's thread; failures are logged and rethrown directly.
     */
    fun <V> executeCommand(cmd: Command<V>): V {
        imEnv.setCausation(CausationFactory.create(cmd.causation))
        return createTaskCallable(cmd, CausationFactory.create(cmd.causation)) {
            cmd.execute(imEnv)
        }.call()
    }

    private fun createCancelCallable(task: BgTask, reason: String): Callable<Unit> {
        return Callable {
            // No entry means the task already finished or was cancelled, so there is nothing to
            // do.
            val future = futures[task]
            if (future != null) {
                logger.verbose("cancellation started for $task")
                // cancel(true) interrupts a running body and returns false if the future already
                // completed or was cancelled.
                if (future.cancel(true)) {
                    try {
                        task.reject(imEnv, CancelBgTaskException("BgTaskCancelled", reason))
                        removeTask(task)
                        logger.debug("cancellation finished $task")
                    } catch (rejectException: Throwable) {
                        logError("cancellation failed ${task.javaClass.simpleName}", ThrowableUtils.attachCause(
                                rejectException,
                                task.getCause()?.throwable))
                    }
                } else {
                    logger.warning("cancellation can't be done $task")
                }
            }
        }
    }

    private fun getExecutor(queueName: String?): ExecutorService {
        // Commands and tasks without a queue name share the cached pool, with no ordering between
        // them.
        if (queueName == null) return cachedExecutor
        // Both callers hold the monitor, so two threads cannot create two executors for one name.
        var executor = queueExecutors[queueName]
        if (executor == null) {
            executor = queueExecutorFactory(queueName)
            queueExecutors[queueName] = executor
        }
        return executor
    }

    private fun getTimeoutDelay(task: BgTask): Long {
        return try {
            // Remaining time is delay minus elapsed, floored at 0: a delay of 3000 ms with 3500 ms
            // elapsed gives 0. On an exception it returns 1, which isExpired counts as expired.
            Math.max(0, task.getDelay(imEnv) - (System.currentTimeMillis() - task.createdAt))
        } catch (ex: Exception) {
            logError("$ex", ex)
            1L
        }
    }

    private fun isExpired(task: BgTask): Boolean {
        return try {
            // Only tasks with a start delay can expire, and 1 ms or less remaining counts as
            // expired. Any exception, including one from hasStartDelay, also yields expired.
            task.hasStartDelay(imEnv) && getTimeoutDelay(task) <= 1L
        } catch (ex: Exception) {
            val e = ThrowableUtils.attachCause(ex, task.getCause()?.throwable)
            logError("$ex", e)
            true
        }
    }

    private fun <T> createTaskCallable(task: Any, causation: Causation?, block: () -> T): Callable<T> {
        return object : Callable<T> {
            override fun call(): T {
                // Wall-clock time is used only for the duration in the success log.
                val startTime = System.currentTimeMillis()
                try {
                    logger.debug("executing '$task' on '${Thread.currentThread().name}' queue")
                    val res = block()
                    logger.verbose("succeed '$task' (${System.currentTimeMillis() - startTime} ms)")
                    return res
                } catch (t: Throwable) {
                    // For BgTasks the block catches task failures itself, so this sees only what
                    // escapes cleanup, such as the rethrown removeException; it logs with the
                    // causation attached and rethrows t.
                    val err = ThrowableUtils.attachCause(t, causation?.throwable)
                    logError("failed '${task.javaClass.simpleName}'", err)
                    throw t
                }
            }
        }
    }

    private fun logError(reason: String, e: Throwable?) {
        if (e != null) logger.error(reason, e) else logger.error(reason)
        // Only fatal exceptions go to the event tracker; every error goes to the logger.
        if (ImEngineExceptions.isFatalException(e)) {
            imEnv.imConfig.eventTracker.logError(e!!)
        }
    }

    private fun removeTask(task: BgTask) {
        futures.remove(task)
        // The callback runs on whichever thread removes the task: a worker or the scheduled
        // thread.
        cancelCallbacks.remove(task)?.invoke()
    }

    private fun applyStartDelay(task: BgTask) {
        // A type never seen reads 0, so the elapsed time equals uptime and there is effectively no
        // wait. With getPriority 500 and the last finish 200 ms ago, it sleeps 300 ms, then
        // records the time after the sleep.
        val executionTimestamp = lastExecutionTimes[task.getTaskType()] ?: 0L
        val executionTimeDelta = SystemClock.uptimeMillis() - executionTimestamp
        val actualDelay = Math.max(task.getPriority(imEnv) - executionTimeDelta, 0L)
        if (actualDelay > 0L) {
            logger.verbose("Start execution delay $task... ($actualDelay ms)")
            Thread.sleep(actualDelay)
        }
        lastExecutionTimes[task.getTaskType()] = SystemClock.uptimeMillis()
    }

    /**
     * Body for the never-run futures of expired tasks.
     */
    private object EmptyCallable : Callable<Unit> {
        override fun call() {
            /* do nothing */
        }
    }
}
