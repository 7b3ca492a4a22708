/*
 * Sends a locally stored user message. getDelay scales the wait by attachment counts. execute
 * uploads attachments through a lazily created AttachUploadTask, reloads and re-checks the
 * message, calls the send API, and then writes the server id inside a transaction only if the
 * stored state is still IN_PROGRESS or EDITING. onReject cancels uploads, marks the message and
 * its unfinished attachments REJECTED through MsgStateUpdater, and dispatches state, failure and
 * dialog events. The Builder is the only way to create a task and requires a valid dialogId and
 * msgLocalId.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.send

import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.EngineApi
import com.vk.im.engine.event.MsgSendFailedEvent
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.exceptions.IllegalAttachStateException
import com.vk.im.engine.exceptions.IllegalFwdStateException
import com.vk.im.engine.exceptions.IllegalMsgSyncStateException
import com.vk.im.engine.exceptions.IllegalMsgTypeException
import com.vk.im.engine.exceptions.MsgNotFoundException
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.WorkerTags
import com.vk.im.engine.internal.api_commands.messages.MessagesSendApiCmd
import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.bgTaskDelays
import com.vk.im.engine.internal.bg_tasks.tasks.attach_upload.AttachUploadTask
import com.vk.im.engine.internal.merge.dialogs.PinnedMessages
import com.vk.im.engine.internal.merge.messages.MsgSimpleMerge
import com.vk.im.engine.metrics.SyncStateTracker
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState

/**
 * Таск на отправку сообщения
 */
class MsgSendBgTask private constructor(
    val dialogId: Int,
    val msgLocalId: Int,
    val isKeepFwds: Boolean,
    val isKeepSnippets: Boolean,
    private val entryPoint: String?
) : BgTask() {
    /**
     * Computed once from dialogId, so all sends for one dialog share this tag as their task type.
     */
    private val queueName: String = WorkerTags.sendNetworkTag(dialogId)

    /**
     * Volatile, so a sender cached by one thread in getSender is visible to another thread calling
     * execute or onReject.
     */
    @Volatile
    private var sender: AttachUploadTask? = null

    override fun getTaskType(): String {
        return queueName
    }

    /**
     * The delay is baseDelay + videos * videoDelay + (images + docs + audio messages) *
     * attachDelay. For example, 2 videos and 3 images give baseDelay + 2 * videoDelay + 3 *
     * attachDelay, and other attachment types add nothing. A missing message throws
     * MsgNotFoundException, and a non-MsgFromUser entry fails the cast.
     */
    override fun getDelay(engine: EngineApi): Long {
        // Расширить задержку наличием вложений
        val msg = engine.storage.messagesDelegate.entryDelegate.getByLocalId(msgLocalId) as MsgFromUser?
            ?: throw MsgNotFoundException("Message is not found")
        val videosCount = msg.attaches.count { it is AttachVideo }
        val imagesDocsCount = msg.attaches.count {
            it is AttachImage ||
                    it is AttachDoc ||
                    it is AttachAudioMsg
        }

        val delays = engine.bgTaskDelays
        return delays.baseDelay + videosCount * delays.videoDelay + imagesDocsCount * delays.attachDelay
    }

    public override fun execute(engine: EngineApi) {
        var msg = loadMsg(engine, msgLocalId)
        // Captured before uploading, from the first load; a positive vkId means the message
        // already has a server id, and this alone gates the pin refresh below.
        val isAlreadySent = msg.vkId > 0

        // The same instance is reused by onReject, so cancel reaches the uploads started here.
        val sender = getSender(engine)

        // Загружаем вложения
        sender.upload(msg)

        // После обновления аттачей у сообщения может поменяться состояние
        msg = loadMsg(engine, msgLocalId)

        // Отсылаем api
        val syncState = engine.syncState
        // begin and end bracket only the API call; end is reached only when the call returns, and
        // onReject records endWithError instead.
        SyncStateTracker.begin(msgLocalId, syncState)
        // entryPoint is "unknown" unless the Builder set it, and may be null.
        val cmd = MessagesSendApiCmd(msg, isKeepFwds, isKeepSnippets, entryPoint, true)
        // The returned vkId is only stored if the transaction check below passes.
        val vkId = cmd.execute(engine.apiConfig)
        SyncStateTracker.end(msgLocalId)

        // Обновляем состояние сообщения в БД
        var isPinned = false
        // The state check and the write share one transaction. If the state is no longer
        // IN_PROGRESS or EDITING, the server vkId is not stored.
        engine.storage.runInTransaction {
            // Если на момент ответа уже не IN_PROGRESS значит что-то уже изменило состояние -> в этом случае ничего менять не нужно
            val currentState = it.messagesDelegate.entryDelegate.getByLocalId(msgLocalId)?.syncState
            if (currentState == MsgSyncState.IN_PROGRESS || currentState == MsgSyncState.EDITING) {
                msg.vkId = vkId
                // The time is replaced with the current local time adjusted by ServerTimeDiff, not
                // taken from the server reply.
                msg.time = ServerTimeDiff.getLocalTime()
                msg.syncState = MsgSyncState.DONE
                MsgSimpleMerge.MessagesMergeBuilder()
                    .withDialogId(dialogId)
                    .withMsg(msg)
                    .build()
                    .map(engine)
            }

            // Закреп обновляем только для сообщения, которое уже отправлялось ранее
            if (isAlreadySent && PinnedMessages.isPinned(engine, dialogId, msg)) {
                // isPinned is recorded so the dialog cache dispatch can happen after the
                // transaction completes.
                PinnedMessages.pin(engine, dialogId, msg)
                isPinned = true
            }
        }

        if (isPinned) {
            engine.cacheDispatcher.dispatchDialog(TAG, dialogId)
        }

        // This event is dispatched even when the state check skipped the write, so listeners
        // re-read whatever state is stored.
        engine.dispatch(this, MsgSyncStateEvent(TAG, dialogId, msgLocalId))
    }

    /**
     * Steps run in this order: close the tracker, cancel uploads, persist REJECTED, then notify.
     * Listeners therefore see the updated state.
     */
    public override fun onReject(engine: EngineApi, t: Throwable) {
        // Делаем отметку, что попытка отмечена неудачной
        SyncStateTracker.endWithError(msgLocalId, t)

        // Отменяем отсылку вложений
        getSender(engine).cancel(msgLocalId)

        // Обновляем статус сообщения в БД
        MsgStateUpdater.updateMsgState(
            engine,
            msgLocalId,
            MsgSyncState.REJECTED,
            AttachSyncState.REJECTED
        )

        // Добавляем ивенты
        engine.dispatch(this, MsgSyncStateEvent(TAG, dialogId, msgLocalId))
        engine.dispatch(this, MsgSendFailedEvent(TAG, dialogId, msgLocalId, t))
        engine.cacheDispatcher.dispatchDialog(TAG, dialogId)
    }

    /**
     * Lazily creates one AttachUploadTask per task instance and caches it in the volatile field.
     */
    private fun getSender(engine: EngineApi): AttachUploadTask {
        var sender = sender
        if (sender == null) {
            sender = AttachUploadTask(engine, this, TAG)
            this.sender = sender
        }

        return sender
    }

    override fun getPriority(engine: EngineApi): Int {
        // Fixed priority, independent of the message or its attachments.
        return 500
    }

    override fun isRestorable(): Boolean {
        return true
    }

    override fun toString(): String {
        return "MsgSendBgTask{" +
                "mDialogId=" + dialogId +
                ", mMsgLocalId=" + msgLocalId +
                '}'
    }

    /**
     * Validation is deferred to build, so setters can be called in any order.
     */
    class Builder {
        private var dialogId: Int = 0
        private var msgLocalId: Int = 0
        private var isKeepFwds: Boolean = false
        private var isKeepSnippets: Boolean = false
        /**
         * Defaults to "unknown"; setEntryPoint(null) overrides it with null, which is passed on
         * unchanged to MessagesSendApiCmd.
         */
        private var entryPoint: String? = "unknown"
        /**
         * These flags separate "never set" from an explicit 0, because 0 is also the field
         * default.
         */
        private var dialogIdSet: Boolean = false
        private var msgLocalIdSet: Boolean = false

        fun setDialogId(dialogId: Int): Builder {
            this.dialogId = dialogId
            this.dialogIdSet = true
            return this
        }

        fun setMsgLocalId(msgLocalId: Int): Builder {
            this.msgLocalId = msgLocalId
            this.msgLocalIdSet = true
            return this
        }

        fun setKeepFwds(keepFwds: Boolean): Builder {
            isKeepFwds = keepFwds
            return this
        }

        fun setKeepSnippets(keepSnippets: Boolean): Builder {
            this.isKeepSnippets = keepSnippets
            return this
        }

        fun setEntryPoint(entryPoint: String?): Builder {
            this.entryPoint = entryPoint
            return this
        }

        fun build(): MsgSendBgTask {
            // Each id is checked first for presence and then for validity, so an unset id reports
            // "not defined" rather than "Illegal".
            if (!dialogIdSet) throw IllegalArgumentException("dialogId is not defined")
            require(IdValidator.isValidDialogId(dialogId)) { "Illegal dialogId value: $dialogId" }
            if (!msgLocalIdSet) throw IllegalArgumentException("msgLocalId is not defined")
            require(IdValidator.isValidMsgLocalId(msgLocalId)) { "Illegal msgLocalId value: $msgLocalId" }
            return MsgSendBgTask(dialogId, msgLocalId, isKeepFwds, isKeepSnippets, entryPoint)
        }
    }

    companion object {
        @JvmStatic
        val TAG: Any = MsgSendBgTask::class.java.simpleName

        /**
         * execute calls this twice, before and after the upload, so every check below applies
         * again to the state the upload left behind.
         */
        private fun loadMsg(engine: EngineApi, msgLocalId: Int): MsgFromUser {
            val msg = engine.storage.messagesDelegate.entryDelegate.getByLocalId(msgLocalId)
                ?: throw MsgNotFoundException("Message is not found")

            if (msg !is MsgFromUser) {
                throw IllegalMsgTypeException("Message has wrong type msg = " + msg.javaClass.simpleName)
            }

            // Any state other than IN_PROGRESS or EDITING aborts the send, for example a message
            // already rejected by onReject.
            if (msg.syncState != MsgSyncState.IN_PROGRESS && msg.syncState != MsgSyncState.EDITING) {
                throw IllegalMsgSyncStateException("Expected sync_state is " + MsgSyncState.IN_PROGRESS + " current " + msg.syncState)
            }

            // A single failed attachment blocks the whole send, and this check runs again after
            // the upload.
            val hasFailedAttaches = msg.attaches.any { it.syncState.isFailed }
            if (hasFailedAttaches) {
                throw IllegalAttachStateException("Message has failed attaches")
            }


            // A forward whose localId is not a valid local id makes the send fail with
            // IllegalFwdStateException.
            val hasUnsyncedMsgs = msg.forwards.any { !IdValidator.isValidMsgLocalId(it.localId) }
            if (hasUnsyncedMsgs) {
                throw IllegalFwdStateException("Message has unknown fwds")
            }

            return msg
        }
    }

}
