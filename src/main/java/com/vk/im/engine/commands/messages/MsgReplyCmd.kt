/*
 * Turns a reply into an ordinary send. The replied-to message joins the other forwards in one
 * forward set, and a send command built from that set runs blocking under this command.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Sends a reply: the message replied to goes with it as a forwarded message, before the other forwards.
 */
class MsgReplyCmd(
        private val dialogId: Int,
        private val replyToMsgLocalId: Int,
        private val text: String,
        private val ref: String,
        private val refSource: String,
        private val attaches: List<Attach>,
        private val fwdMsgIds: IntCollection
) : BaseCommand<List<Msg>>() {

    override fun execute(env: EngineApi): List<Msg> {
        // Being a set, it holds the replied message once, even when fwdMsgIds also names it.
        val fwds = IntArraySet()
        fwds.add(replyToMsgLocalId)
        fwds.addAll(fwdMsgIds)
        // The messages the send command returns become the reply's result.
        return env.executeBlocking(this, MsgSendViaBgCmd.Builder()
                .setDialogId(dialogId)
                .setText(text)
                .setRef(ref)
                .setRefSource(refSource)
                .setAttaches(attaches)
                .setFwdMsgIds(fwds)
                .build())
    }

    override fun toString(): String = "MsgReplyCmd(dialogId=$dialogId, replyToMsgLocalId=$replyToMsgLocalId)"
}
