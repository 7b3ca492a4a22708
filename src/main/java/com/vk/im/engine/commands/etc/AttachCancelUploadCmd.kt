/*
 * Cancels background work for the message that holds a given local attachment id. It finds that
 * message in storage, then asks the background task manager to cancel tasks matching two filters
 * built from the message's local id. Equality and hashing depend only on the attachment id.
 */
package com.vk.im.engine.commands.etc

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.bg_tasks.filters.MsgLocalIdFilter
import com.vk.im.engine.internal.bg_tasks.filters.MsgIdSetRejectFilter

class AttachCancelUploadCmd(
    private val attachLocalId: Int
) : BaseCommand<Any?>() {
    init {
        // require throws IllegalArgumentException at construction, so an invalid id never reaches
        // execute.
        require(IdValidator.isValidLocalId(attachLocalId)) { "Illegal attachLocalId value: $attachLocalId" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttachCancelUploadCmd) return false
        return this.attachLocalId == other.attachLocalId
    }

    override fun hashCode(): Int {
        var result = 0
        result += attachLocalId
        return result
    }

    override fun toString(): String {
        return "AttachCancelUploadCmd(attachLocalId=$attachLocalId)"
    }

    override fun execute(engine: EngineApi): Any? {
        val msg = engine.storage.messagesDelegate.entryDelegate.getByAttachLocalId(attachLocalId)
        // When no stored message holds the attachment, nothing is cancelled; the result is null
        // either way.
        if (msg != null) {
            engine.bgTaskManager.cancelMatching(MsgLocalIdFilter(msg.localId))
            engine.bgTaskManager.cancelMatching(MsgIdSetRejectFilter(msg.localId, "attach cancel upload"))
        }
        return null
    }
}
