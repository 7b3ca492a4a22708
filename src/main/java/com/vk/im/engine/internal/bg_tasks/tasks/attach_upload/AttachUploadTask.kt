/*
 * Uploads every attach of an outgoing message marked UPLOAD_REQUIRED, one after another, and keeps
 * the stored message and listeners up to date. For each attach it picks the first uploader that
 * accepts it, starts the upload, saves the attach the handle returns and dispatches change events.
 * It then blocks on the handle until the upload finishes. cancel() can be called from another
 * thread: the volatile flag stops the loop before the next attach, mutes events and skips waiting.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import com.vk.im.engine.EngineApi
import com.vk.im.engine.event.AttachChangedEvent
import com.vk.im.engine.event.AttachRemovedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.ProgressEvent
import com.vk.im.engine.exceptions.AttachUploadException
import com.vk.im.engine.internal.OnChangeListener
import com.vk.im.engine.internal.bg_tasks.filters.MsgLocalIdFilter
import com.vk.im.engine.internal.storage.delegates.messages.entry.MessageEntryStorage
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.messages.MsgFromUser

/**
 * The upload() call fills the lateinit fields, so save() and the listener must not run before it.
 */
class AttachUploadTask(private val env: EngineApi,
                       private val tag: Any,
                       private val messageId: Any) {

    @Volatile
    private var cancelled = false

    private lateinit var msgStorage: MessageEntryStorage
    private lateinit var msg: MsgFromUser
    private lateinit var instantUploader: AttachUploader
    private lateinit var lazyUploader: AttachUploader

    @Throws(Exception::class)
    fun upload(msg: MsgFromUser) {
        msgStorage = env.storage.messagesDelegate.entryDelegate
        this.msg = msg
        instantUploader = UploadTaskSelector(env)
        lazyUploader = VideoUploader(env, msg.dialogId, msg.localId)

        for (attach in msg.attaches) {
            if (attach.syncState == AttachSyncState.UPLOAD_REQUIRED) {
                if (cancelled) {
                    return
                }
                try {
                    // If neither uploader accepts the attach, first() throws
                    // NoSuchElementException, which the generic catch below turns into an ERROR
                    // state.
                    val uploader = listOf(instantUploader, lazyUploader).first { it.canUpload(attach) }
                    val handle = uploader.startUpload(attach, AttachProgressListener(attach))
                    val newAttach = handle.attach
                    // The state becomes DONE only if the future had already finished by now;
                    // otherwise the stored attach keeps its current state while await() blocks.
                    if (handle.isDone()) {
                        newAttach.syncState = AttachSyncState.DONE
                    }
                    // The message is persisted before the events go out, so a listener that reads
                    // storage sees the new attach.
                    save(newAttach)
                    if (handle.isDone()) {
                        sendEvent(AttachRemovedEvent(newAttach.localId))
                    }
                    sendEvent(AttachChangedEvent(messageId, newAttach))
                    if (!cancelled) {
                        handle.await()
                    }
                } catch (e: InterruptedException) {
                    env.dispatch(tag, AttachRemovedEvent(attach.localId))
                    env.dispatch(tag, AttachChangedEvent(messageId, attach))
                    throw e
                } catch (e: Exception) {
                    attach.syncState = AttachSyncState.ERROR
                    save(attach)
                    sendEvent(AttachRemovedEvent(attach.localId))
                    sendEvent(AttachChangedEvent(messageId, attach))
                    throw AttachUploadException("Failed to upload attach ($attach): " + e.javaClass.simpleName, e)
                }
            }
        }
    }

    fun cancel(taskId: Int) {
        cancelled = true
        env.bgTaskManager.cancelMatching(MsgLocalIdFilter(taskId))
    }

    /**
     * Stores the attach in place of the one with its local id in the message being sent.
     */
    private fun save(attach: Attach) {
        // Attaches are matched by localId; if none matches, the list is unchanged but the message
        // is still written.
        msg.setAttaches(msg.attaches.map { if (it.localId == attach.localId) attach else it })
        msgStorage.put(listOf(msg))
    }

    /**
     * Every event from this task, including progress, is dropped once cancelled is set.
     */
    private fun sendEvent(event: EngineEvent) {
        if (cancelled) {
            return
        }
        env.dispatch(tag, event)
    }

    private inner class AttachProgressListener(private val attach: Attach) : OnChangeListener {
        override fun onProgress(done: Int, total: Int) {
            sendEvent(ProgressEvent(attach.localId, done, total))
        }
    }
}
