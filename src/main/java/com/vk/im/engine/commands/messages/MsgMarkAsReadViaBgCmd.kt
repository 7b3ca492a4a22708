/*
 * Marks a dialog read up to a server message id by saving a pending mark locally and handing the
 * network work to a background task. execute first waits for every queued mark-as-read background
 * task of the same dialog. It then runs MarkAsReadLocalAction in a transaction, which returns a
 * new task id, or -1 when an existing pending mark already reaches at least as far. Only a
 * non-negative id leads to enqueuing MsgMarkAsReadChangeBgTask and dispatching OnMsgReadEvent.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.OnMsgReadEvent
import com.vk.im.engine.internal.WorkerTags
import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.TaskFilter
import com.vk.im.engine.internal.bg_tasks.tasks.markasread.MsgMarkAsReadChangeBgTask
import com.vk.im.engine.internal.futures.FutureUtils
import com.vk.im.engine.internal.storage.stats.StorageVersion
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.internal.storage.delegates.messages.pending.PendingMsgsDelegate
import com.vk.im.engine.models.messages.PendingMsg

/**
 * Команда маркировки сообщений как прочитанных.
 *
 * Этапы:
 * - Дожидаемся уже поставленных задач маркировки для этого диалога
 * - В рамках транзакции помещаем отметку в pending
 * - Ставим фоновую задачу [MsgMarkAsReadChangeBgTask]
 */
class MsgMarkAsReadViaBgCmd(
    val dialogId: Int,
    val readTillMsgVkId: Int,
    private val changerTag: Any? = null)
    : BaseCommand<Unit>() {

    override fun execute(engine: EngineApi) {
        val pending = engine.storage.messagesDelegate.pendingDelegate
        val storageVersion = engine.storageVersion

        // Blocks the calling thread until every matching task has finished, before the transaction
        // reads the dialog's pending marks.
        val tasks = engine.bgTaskManager.findTasks(MarkAsReadTaskMatcher(this))
        FutureUtils.awaitAll(tasks)

        // Проверяем pending и добавляем новую запись
        val taskId = engine.storage.runInTransaction(MarkAsReadLocalAction(this, pending, storageVersion))

        // With -1 nothing is enqueued and no event is sent, so a repeated or older mark has no
        // visible effect.
        if (taskId >= 0) {
            // Ставим фоновую задачу маркировки
            engine.bgTaskManager.enqueue(this, MsgMarkAsReadChangeBgTask(taskId, dialogId, readTillMsgVkId))

            // Оповещаем об изменении состояния сообщений
            engine.dispatch(this, OnMsgReadEvent(changerTag, dialogId, readTillMsgVkId, true))
        }
    }

    override fun getQueueName(): String = WorkerTags.markAsReadLocalTag()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgMarkAsReadViaBgCmd) return false

        if (dialogId != other.dialogId) return false
        if (readTillMsgVkId != other.readTillMsgVkId) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    /**
     * Built from the same three fields that equals compares, so equal commands hash alike.
     */
    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + readTillMsgVkId
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MsgMarkAsReadViaBgCmd(dialogId=$dialogId, readTillMsgVkId=$readTillMsgVkId, changerTag=$changerTag)"
    }

    class MarkAsReadTaskMatcher(private val cmd: MsgMarkAsReadViaBgCmd) : TaskFilter {
        override fun accept(task: BgTask): Boolean {
            // Matches on dialog alone, whatever readTill id the task carries.
            return task is MsgMarkAsReadChangeBgTask && task.dialogId == cmd.dialogId
        }
    }

    class MarkAsReadLocalAction(
        private val cmd: MsgMarkAsReadViaBgCmd,
        private val pendingDelegate: PendingMsgsDelegate,
        private val storageVersion: StorageVersion) : Query<Int> {

        override fun run(storage: EngineStorage): Int {
            // Находим самое свежее locallyRead сообщение локально
            val lastReadVkId = pendingDelegate.getByDialogId(cmd.dialogId).maxByOrNull { it.tillMsgVkId }?.tillMsgVkId ?: 0
            if (lastReadVkId >= cmd.readTillMsgVkId) {
                // Если уже есть непосланные маркировки, перекрывающие нашу
                return -1
            }

            // Сохраняем pending-запись
            val id = storageVersion.getVersion()
            PendingMsg().also {
                it.taskId = id
                it.dialogId = cmd.dialogId
                it.tillMsgVkId = cmd.readTillMsgVkId
            }.also { pendingDelegate.save(it) }

            return id
        }
    }
}
