package com.vk.im.engine.internal.merge.dialogs

import com.vk.im.engine.EngineApi

/**
 * A partial change of a stored dialog from the long poll: incoming messages read till readTillIn, the unread count.
 * The dialogs table keeps no dialog flags, so removedFlags changes nothing stored.
 */
class DialogUpdate(
    private val dialogId: Int,
    private val readTillIn: Int? = null,
    private val removedFlags: Int? = null,
    private val unreadCount: Int? = null
) {
    /** True when the stored dialog changed; a dialog not stored is left for its next load. */
    fun merge(env: EngineApi): Boolean {
        val entries = env.storage.dialogsDelegate.entryDelegate
        val old = entries.getDialog(dialogId) ?: return false
        val new = old.copy(
            readTillInMsgVkId = Math.max(old.readTillInMsgVkId, readTillIn ?: 0),
            // read till the last message without a count given: nothing is left unread
            countUnread = unreadCount ?: if (readTillIn != null && readTillIn >= old.lastMsgVkId) 0 else old.countUnread
        )
        if (new == old) return false
        entries.put(listOf(new))
        return true
    }
}
