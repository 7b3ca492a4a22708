/*
 * A storage command that swaps the sticker of a user message whose first attachment is a sticker.
 * It writes the change back in one transaction and then dispatches a sync-state event tagged with
 * owner. Any other message is left untouched and no event is sent. The result is always Unit.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser

class UpdateStickerCmd(private val msg: Msg, private val sticker: Sticker, private val owner: Any) : BaseCommand<Any>() {

    override fun execute(engineApi: EngineApi): Any {
        if (msg is MsgFromUser && msg.attaches.firstOrNull() is AttachSticker) {
            val entryDelegate = engineApi.storage.messagesDelegate.entryDelegate
            engineApi.storage.runInTransaction {
                // The message is re-read by local id inside the transaction, and the stored copy
                // is changed rather than the msg that was passed in.
                val msg = entryDelegate.getByLocalId(msg.localId) as MsgFromUser
                val attach = msg.attaches.first() as AttachSticker
                attach.sticker = sticker
                entryDelegate.put(listOf(msg))
            }
            engineApi.dispatch(this, MsgSyncStateEvent(owner, msg.dialogId, msg.localId))
        }
        return Unit
    }

    /**
     * Equality and hash use only msg and sticker. Owner is ignored, so two commands that differ
     * only by owner compare equal.
     */
    override fun hashCode() = msg.hashCode() + 31 * sticker.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UpdateStickerCmd
        if (msg != other.msg) return false
        if (sticker != other.sticker) return false
        return true
    }

    override fun toString(): String {
        return "UpdateStickerCmd(msg=$msg, sticker=$sticker)"
    }
}
