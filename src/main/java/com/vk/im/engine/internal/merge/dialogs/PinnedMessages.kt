/*
 * Reads and changes the pinned message stored on a dialog entry, keyed by peer id. The checks
 * query the dialog entry storage directly. pin builds a PinnedMsg from the message with ids from
 * the profiles delegate's generateId. A null message instead stores no pin and marks it hidden.
 * unpin calls removePinnedMsg rather than storing null.
 */
package com.vk.im.engine.internal.merge.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.PinnedMsg

object PinnedMessages {

    fun isPinned(env: EngineApi, peerId: Int): Boolean {
        return env.storage.dialogsDelegate.entryDelegate.hasPinnedMsg(peerId)
    }

    fun isPinned(env: EngineApi, peerId: Int, msg: Msg): Boolean {
        // The message is matched by its cnvMsgId.
        return isPinnedById(env, peerId, msg.cnvMsgId)
    }

    fun isPinnedById(env: EngineApi, peerId: Int, msgId: Int): Boolean {
        return env.storage.dialogsDelegate.entryDelegate.isPinnedMsg(peerId, msgId)
    }

    /**
     * For a non-null message, this overload calls the two-argument setPinnedMsg, so visibility is
     * left to that storage method.
     */
    fun pin(env: EngineApi, peerId: Int, msg: MsgFromUser?) {
        if (msg == null) {
            env.storage.dialogsDelegate.entryDelegate.setPinnedMsg(peerId, null, false)
            return
        }

        val pinned = createPinnedMsg(msg, env)
        env.storage.dialogsDelegate.entryDelegate.setPinnedMsg(peerId, pinned)
    }

    fun pin(env: EngineApi, peerId: Int, msg: MsgFromUser?, visible: Boolean) {
        if (msg == null) {
            env.storage.dialogsDelegate.entryDelegate.setPinnedMsg(peerId, null, false)
            return
        }

        val pinned = createPinnedMsg(msg, env)
        // A non-null message is stored with the given visibility. Each pin gets fresh local ids from
        // idGenerator.
        env.storage.dialogsDelegate.entryDelegate.setPinnedMsg(peerId, pinned, visible)
    }

    fun unpin(env: EngineApi, peerId: Int) {
        env.storage.dialogsDelegate.entryDelegate.removePinnedMsg(peerId)
    }

    private fun createPinnedMsg(msg: MsgFromUser, env: EngineApi): PinnedMsg {
        return PinnedMsg(msg).withIds { env.storage.profilesDelegate.generateId() }
    }
}
