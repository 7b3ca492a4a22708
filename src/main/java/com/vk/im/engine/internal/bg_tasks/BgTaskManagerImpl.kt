/*
 * Runs background tasks through a BgTaskExecutor and keeps a stored record of each scheduled task,
 * so that start can rebuild them later. Call start first: it sets the started flag, binds the
 * storage delegate and sequence generator, then deserializes and reschedules every stored record.
 * After that, enqueue stamps a new task with its time, sequence and cause, stores its serialized
 * form and schedules it. The executor gets removeTask as its callback, which deletes the record
 * and rechecks activity. All public members are synchronized on the manager.
 */
package com.vk.im.engine.internal.bg_tasks

import android.support.annotation.VisibleForTesting
import com.vk.core.util.EmptyUtils
import com.vk.im.engine.EngineApi
import com.vk.im.engine.exceptions.ImEngineException
import com.vk.im.engine.exceptions.NonRestorableBgTaskException
import com.vk.core.util.ThrowableUtils
import com.vk.im.engine.internal.storage.stats.StorageVersion
import com.vk.im.engine.internal.storage.delegates.attachments.BackgroundTaskDelegate
import com.vk.im.engine.models.BgTaskStorageInfo
import java.util.concurrent.Future

class BgTaskManagerImpl @VisibleForTesting

/** For test purposes  */
private constructor(
        private val imEnv: EngineApi,
        private val serializers: BgTaskSerializerRegistry,
        private val clock: EmptyUtils,
        private val executor: BgTaskExecutor,
        private val activityListener: BooleanCallback
) : BgTaskManager {

    internal constructor(imEnv: EngineApi,
                executor: BgTaskExecutor,
                activityListener: BooleanCallback) : this(imEnv, BgTaskSerializerRegistry(),
            EmptyUtils(), executor, activityListener)


    @Volatile
    private var started = false
    private lateinit var bgTasksStorage: BackgroundTaskDelegate
    private lateinit var sequenceGenerator: StorageVersion
    private var active: Boolean = false

    // Reports whether the executor has active tasks, not the flag that start and stop set.
    override val isStarted: Boolean
        @Synchronized get() = executor.hasActiveTasks()

    @Synchronized @Throws(ImEngineException::class) override fun start() {
        started = true

        bgTasksStorage = imEnv.storage.attachmentsDelegate
        sequenceGenerator = imEnv.storageVersion

        val taskInfoItems = bgTasksStorage.getAll()

        for (info in taskInfoItems) {
            var task: BgTask? = null
            try {
                // Restored tasks take their creation time and sequence from the stored record
                // rather than from the clock and generator. Their causation is built from
                // ThrowableUtils.wrapMessage("restore").
                val restored = serializers.getSerializer(info.type).deserialize(info.info)
                restored.createdAt = info.time
                restored.sequence = info.id
                restored.acknowledge(ThrowableUtils.wrapMessage("restore"))
                task = restored
                scheduleTask(restored)
            } catch (e: Throwable) {
                imEnv.imConfig.eventTracker.logError(NonRestorableBgTaskException("Can't restore bg taskInfo ($info, $task) from storage", e))
                // The task variable is set only after restoring succeeded, so reject runs only
                // when scheduling failed. Any failure inside reject is swallowed, so the record is
                // still deleted.
                if (task != null) {
                    try {
                        task.reject(imEnv, e)
                    } catch (ignored: Throwable) {
                    }

                }
                // A record that cannot be restored is dropped so that the next start does not try
                // it again.
                bgTasksStorage.delete(info.id)
            }

        }
    }

    @Synchronized @Throws(ImEngineException::class) override fun stop() {
        // Only clears the flag. Tasks already submitted keep running, but later scheduling,
        // runMatching and findTasks throw IllegalStateException.
        started = false
    }

    @Synchronized @Throws(ImEngineException::class) override fun <T : BgTask> enqueue(cause: Any, task: T): Future<Unit> {
        task.createdAt = System.currentTimeMillis()
        // The sequence also serves as the storage id that removeTask later deletes by. The
        // lateinit generator and storage must have been bound by start before this runs.
        task.sequence = sequenceGenerator.version
        task.acknowledge(cause)

        val serializer = serializers.getSerializer(task.javaClass)
        val taskInfo = BgTaskStorageInfo(task.sequence, task.createdAt, serializer.name,
                serializer.serialize(task))
        // The record is written before checkStarted runs in scheduleTask. If the manager is
        // stopped, the record stays stored and is restored on the next start.
        bgTasksStorage.insert(taskInfo)

        return scheduleTask(task)
    }

    @Synchronized override fun cancelMatching(condition: TaskFilter): List<Future<*>> {
        // Unlike runMatching and findTasks, this does not check the started flag. The filter's
        // toString is passed as the first argument.
        return executor.cancelTasks(condition.toString()) { condition.accept(it) }
    }

    @Synchronized override fun runMatching(condition: TaskFilter): Future<Unit>? {
        checkStarted()
        return executor.findTask { condition.accept(it) }
    }

    @Synchronized override fun findTasks(filter: TaskFilter): List<Future<*>> {
        checkStarted()
        return executor.findTasks { filter.accept(it) }
    }

    private fun scheduleTask(task: BgTask): Future<Unit> {
        checkStarted()
        val future = executor.submitTask(task) { removeTask(task) }
        updateActiveState()
        return future
    }

    private fun updateActiveState() {
        val isActive = executor.hasActiveTasks()
        // Example: the first task submitted while idle makes hasActiveTasks true while active is
        // false, so the listener gets true once. Further submits while busy send nothing until
        // activity drops.
        if (active != isActive) {
            activityListener.onResult(isActive)
            active = isActive
        }
    }

    private fun checkStarted() {
        if (!started) {
            throw IllegalStateException("BgTaskManager is not started!")
        }
    }

    @Synchronized private fun removeTask(task: BgTask) {
        bgTasksStorage.delete(task.sequence)
        updateActiveState()
    }
}
