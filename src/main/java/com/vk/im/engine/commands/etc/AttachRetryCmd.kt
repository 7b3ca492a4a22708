package com.vk.im.engine.commands.etc

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.messages.MsgResendCmd

/**
 * Uploads a failed attach again: its message, which failed with it, is sent again.
 */
class AttachRetryCmd(private val attachLocalId: Int) : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean {
        val msg = env.storage.messagesDelegate.entryDelegate.getByAttachLocalId(attachLocalId) ?: return false
        if (!msg.isSyncFailed) return false
        MsgResendCmd.resend(env, this, msg)
        return true
    }

    override fun toString(): String = "AttachRetryCmd(attachLocalId=$attachLocalId)"
}
