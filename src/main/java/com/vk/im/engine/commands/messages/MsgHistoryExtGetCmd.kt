/*
 * Loads a page of a dialog's history through MsgHistoryGetCmd, then loads member info for every
 * peer id collected from those messages. Both results are returned together. The second call
 * reuses the same source, await flag and changer tag, so profiles come from the same place as the
 * history. The calls run in sequence because the peer ids come from the loaded history. Equality
 * and hashing depend only on args.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.models.messages.MsgHistoryExt
import com.vk.im.engine.utils.peers.MessagePeers

class MsgHistoryExtGetCmd(
    private val args: MsgHistoryGetArgs
) : BaseCommand<MsgHistoryExt>() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgHistoryExtGetCmd) return false

        if (args != other.args) return false

        return true
    }

    override fun hashCode(): Int {
        return args.hashCode()
    }

    override fun toString(): String {
        return "MsgHistoryExtGetCmd(args=$args)"
    }

    @Throws(Exception::class)
    override fun execute(env: EngineApi): MsgHistoryExt {
        // Get history
        val history = env.executeBlocking(this, MsgHistoryGetCmd(args))

        // Prepare profiles
        val profiles = env.executeBlocking(this, MembersInfoGetCmd(MembersInfoGetArgs.Builder()
            .mergeIds(MessagePeers.collectPeerIds(history.list))
            .setSource(args.source)
            .setAwaitNetwork(args.isAwaitNetwork)
            .setPayload(args.changerTag)
            .build()))

        // Done
        return MsgHistoryExt(history, profiles)
    }
}
