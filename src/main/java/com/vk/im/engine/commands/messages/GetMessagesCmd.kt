/*
 * Reads messages by local id from storage in one batch call and marks every requested id absent
 * from that result as missed; the third set of the result is always empty.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

/** The stored messages by local id; ids not stored are marked missed. */
class GetMessagesCmd(private val msgIds: IntCollection) : BaseCommand<EntityIntMap<Msg>>() {

    override fun execute(env: EngineApi): EntityIntMap<Msg> {
        val msgs = env.storage.messagesDelegate.entryDelegate.getByLocalIds(msgIds)
        val missed = IntArraySet()
        msgIds.forEach(IntCollection.IntVisitor { if (msgs.indexOfKey(it) < 0) missed.add(it) })
        return EntityIntMap(msgs, missed, IntArraySet())
    }
}
