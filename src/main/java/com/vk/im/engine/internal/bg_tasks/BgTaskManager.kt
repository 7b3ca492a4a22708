package com.vk.im.engine.internal.bg_tasks

import com.vk.im.engine.exceptions.ImEngineException
import java.util.concurrent.Future

/**
 * Interface for manager that performs background tasks and persists them in storage.
 */
interface BgTaskManager {

    /**
     * Start working. Try to restore last saved tasks from storage.
     */
    @Throws(ImEngineException::class)
    fun start()

    /**
     * Stop working. Tasks can't be scheduled after this.
     */
    @Throws(ImEngineException::class)
    fun stop()

    /**
     * @return true if the executor has active tasks
     */
    val isStarted: Boolean

    /**
     * Persists and schedules the task; cause becomes the task's causation.
     */
    @Throws(ImEngineException::class)
    fun <T : BgTask> enqueue(cause: Any, task: T): Future<Unit>

    /**
     * Cancels tasks matching the filter.
     * @return futures of cancelled tasks
     */
    fun cancelMatching(filter: TaskFilter): List<Future<*>>

    /**
     * Unlike cancelMatching, this returns a single future rather than one per matching task.
     */
    fun runMatching(filter: TaskFilter): Future<Unit>?

    /**
     * Futures of all scheduled tasks matching the filter (to wait for them).
     */
    fun findTasks(filter: TaskFilter): List<Future<*>>
}
