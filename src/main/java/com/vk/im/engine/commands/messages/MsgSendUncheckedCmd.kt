/*
 * Sends a message to a peer in one of two ways. With an attachment it builds a MsgSendViaBgCmd and
 * waits for it. Otherwise it enqueues a MsgSendUncheckedBgTask carrying the peer, text and tag.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.bg_tasks.tasks.send.MsgSendUncheckedBgTask
import com.vk.im.engine.models.attaches.Attach

class MsgSendUncheckedCmd(
        private val peerId: Int,
        private val text: String,
        private val tag: String,
        private val attach: Attach?,
        private val payload: String) : BaseCommand<Unit>() {

    override fun execute(env: EngineApi) {
        if (attach != null) {
            // On this branch tag is not passed on and payload becomes the entry point. The plain
            // branch ignores payload.
            val cmd = MsgSendViaBgCmd.Builder()
                    .addAttach(attach)
                    .setText(text)
                    .setDialogId(peerId)
                    .setEntryPoint(payload)
                    .build()
            env.executeBlocking(this, cmd)
        } else {
            val task = MsgSendUncheckedBgTask(peerId, text, tag)
            env.bgTaskManager.enqueue(this, task)
        }
    }

    override fun toString(): String {
        return "MsgSendUncheckedCmd(peerId=$peerId)"
    }

    /**
     * Equality and hashCode look only at peerId, text and tag, so attach and payload take no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MsgSendUncheckedCmd

        if (peerId != other.peerId) return false
        if (text != other.text) return false
        if (tag != other.tag) return false

        return true
    }

    override fun hashCode(): Int {
        var result = peerId
        result = 31 * result + text.hashCode()
        result = 31 * result + tag.hashCode()
        return result
    }
}
