/*
 * Sends raw text and an attachment string to a peer as a single cached messages.send request,
 * without touching local storage. execute builds and runs the request. onReject does nothing, so a
 * failed send leaves no local trace. equals and hashCode cover peerId, message and attachment, so
 * tasks with the same content compare equal.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.send

import com.vk.im.api.CachedRequest
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.WorkerTags
import com.vk.im.engine.internal.bg_tasks.BgTask
import com.vk.im.engine.internal.bg_tasks.bgTaskDelays
import kotlin.random.Random

/**
 * Таск на отправку сообщения
 * Не проверяет в результате ответа, создан ли диалог, связанный с этим сообщением и отсылалось ли оно вообще
 */
class MsgSendUncheckedBgTask(val peerId: Int, val message: String, val attachment: String) : BgTask() {

    private val queueName: String = WorkerTags.sendNetworkTag(peerId)

    override fun getTaskType(): String {
        return queueName
    }

    override fun getDelay(engine: EngineApi): Long {
        val delays = engine.bgTaskDelays
        // Only the base delay applies; the attachment string is not inspected.
        return delays.baseDelay
    }

    override fun execute(engine: EngineApi) {
        // random_id is drawn fresh on each execute from 1 up to Int.MAX_VALUE - 1, because the
        // upper bound is exclusive. A repeated execute therefore sends a different random_id.
        val request = CachedRequest.Builder()
            .withPath("messages.send")
            .withObjectParam("peer_id", peerId)
            .withObjectParam("random_id", Random.nextInt(1, Int.MAX_VALUE))
            .withParam("message", message)
            .withParam("attachment", attachment)
            .withBaseUrl("5.83")
            .setRetries(1)
            .setCacheable(true)
            .build()

        // The response is discarded, so the task cannot tell whether the message was created.
        engine.apiConfig.executeMethod(request)
    }

    override fun onReject(engine: EngineApi, t: Throwable) {
        // nothing
    }

    override fun toString(): String {
        return "MsgSendUncheckedBgTask(peerId=$peerId)"
    }

    /**
     * Identity ignores random_id, which exists only inside execute. Two tasks built with the same
     * peer and content are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MsgSendUncheckedBgTask

        if (peerId != other.peerId) return false
        if (message != other.message) return false
        if (attachment != other.attachment) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination over the same three fields as equals, keeping
        // the two consistent.
        var result = peerId
        result = 31 * result + message.hashCode()
        result = 31 * result + attachment.hashCode()
        return result
    }
}
