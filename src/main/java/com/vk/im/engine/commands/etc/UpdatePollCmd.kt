/*
 * Writes a newer poll into the stored messages that attach it, saves them, and emits one sync
 * event per message. It returns false without saving when no message references the poll, and true
 * otherwise.
 */
package com.vk.im.engine.commands.etc

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.polls.Poll

class UpdatePollCmd(
    private val poll: Poll,
    private val extra: Any?
) : BaseCommand<Boolean>() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdatePollCmd) return false
        return this.poll == other.poll
    }

    override fun hashCode(): Int {
        var result = 0
        result += poll.hashCode()
        return result
    }

    override fun toString(): String {
        return "UpdatePollCmd(poll=$poll)"
    }

    override fun execute(engine: EngineApi): Boolean {
        val storage = engine.storage
        val msgEntry = storage.messagesDelegate.entryDelegate
        // Messages are found by attachment class plus poll id and owner id.
        val msgs = msgEntry.findWithAttach(AttachPoll::class.java, poll.id, poll.ownerId)
        if (msgs.isEmpty()) {
            // nothing to update
            return false
        }
        // Only MsgFromUser messages get their attachments replaced, and the match uses the poll id
        // alone. All found messages are still saved and dispatched.
        for (msg in msgs.filterIsInstance<MsgFromUser>()) {
            msg.replaceAttaches(
                true,
                { it is AttachPoll && it.poll.id == poll.id },
                { (it as AttachPoll).copy(poll = poll) }
            )
        }
        // save
        msgEntry.put(msgs)
        // dispatch events
        for (msg in msgs) {
            // Each event carries the caller's extra value together with the message's dialog id
            // and local id.
            engine.dispatch(this, MsgSyncStateEvent(extra, msg.dialogId, msg.localId))
        }
        return true
    }
}
