/*
 * Base class for background tasks that a manager persists and runs. Subclasses supply the queue
 * name, the work in execute and the cleanup in onReject. The run and reject methods move the
 * volatile state from IDLE to STARTED and then COMPLETED, or to REJECTED. Equality and hash use
 * only the sequence and task type.
 */
package com.vk.im.engine.internal.bg_tasks

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.causation.Causation
import com.vk.im.engine.internal.causation.CausationFactory
import com.vk.im.engine.internal.causation.CausationHolder

abstract class BgTask : CausationHolder {
    enum class State {
        IDLE,
        STARTED,
        COMPLETED,
        REJECTED
    }

    var sequence: Int = 0
    var createdAt: Long = 0
    @Volatile
    private var state = State.IDLE

    var causation: Causation? = null
        private set

    final override fun getCause(): Causation? = causation

    val isRejected: Boolean
        get() = state == State.REJECTED

    /** Name of the queue the task runs in; tasks of one queue run one after another. */
    abstract fun getTaskType(): String

    open fun getPriority(imEnv: EngineApi): Int {
        return 0
    }

    open fun isRestorable(): Boolean = false

    /**
     * Delay before the task starts, see [hasStartDelay].
     */
    open fun getDelay(imEnv: EngineApi): Long {
        return 0
    }

    /**
     * Stores the causation of this task.
     */
    final override fun acknowledge(cause: Any?) {
        this.causation = CausationFactory.create(cause)
    }

    fun hasStartDelay(imEnv: EngineApi): Boolean {
        // Any non-zero delay counts as a start delay, a negative one included.
        return getDelay(imEnv) != 0L
    }

    @Throws(Exception::class)
    protected abstract fun execute(imEnv: EngineApi)

    protected abstract fun onReject(imEnv: EngineApi, reason: Throwable)

    fun reject(imEnv: EngineApi, reason: Throwable) {
        onReject(imEnv, reason)
        // State becomes REJECTED only after onReject returns; if onReject throws, the state is
        // left as it was.
        state = BgTask.State.REJECTED
    }

    @Throws(Exception::class)
    fun run(imEnv: EngineApi) {
        state = BgTask.State.STARTED

        // If execute throws, the exception leaves before COMPLETED is set, so the state stays
        // STARTED.
        execute(imEnv)

        state = BgTask.State.COMPLETED
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BgTask

        if (sequence != other.sequence) return false
        if (getTaskType() != other.getTaskType()) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sequence
        result = 31 * result + getTaskType().hashCode()
        return result
    }

    companion object
}
