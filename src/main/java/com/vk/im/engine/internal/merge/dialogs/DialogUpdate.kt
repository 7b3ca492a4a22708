package com.vk.im.engine.internal.merge.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.MemberType

class DialogUpdate(
        private val peerId: Int,
        private val unreadCount: Int? = null,
        private val lastMsgId: Int? = null,
        private val flags: Int? = null) : Transformer<Boolean>() {

    override fun doMap(env: EngineApi): Boolean {
        // With nothing to change, it returns false without opening a transaction.
        if (unreadCount == null && lastMsgId == null && flags == null)
            return false

        return env.storage.runInTransaction(DialogUpdateTask(env))
    }

    private fun checkPermission(env: EngineApi, peerId: Int, unreadCount: Int): Int {
        val member = env.member
        // If the peer is the member itself, the result is 0. Otherwise it is the stored count for
        // peerId and unreadCount.
        return if (member.isTypeAndId(MemberType.USER, peerId)) {
            0
        } else env.storage.messagesDelegate.entryDelegate().count(peerId, unreadCount)

    }

    private fun applyCounters(env: EngineApi, peerId: Int, unreadCount: Int?, lastMsgId: Int?) {
        val dialogs = env.storage.dialogsDelegate.entryDelegate
        // When both values are given, one updateCounters call writes them together.
        if (unreadCount != null && lastMsgId != null)
            dialogs.updateCounters(peerId, unreadCount, lastMsgId)
        else if (unreadCount != null)
            dialogs.updateUnreadCount(peerId, unreadCount)
        else if (lastMsgId != null)
            dialogs.updateLastMsgId(peerId, lastMsgId)
    }

    private fun applyFlags(env: EngineApi, peerId: Int, flags: Int?) {
        if (flags != null)
            env.storage.dialogsDelegate.entryDelegate.updateFlags(peerId, flags)
    }

    private inner class DialogUpdateTask constructor(private val env: EngineApi) : Query<Boolean> {
        override fun run(storage: EngineStorage): Boolean {

            // Explicit flags win. Without them, an unreadCount makes checkPermission supply the
            // flags. Otherwise no flags are written.
            val flags = if (flags != null) flags else if (unreadCount != null) checkPermission(env, peerId, unreadCount) else null

            // Counters are written before flags, within the same transaction.
            applyCounters(env, peerId, unreadCount, lastMsgId)
            applyFlags(env, peerId, flags)
            return true
        }
    }

}
