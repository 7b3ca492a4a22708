/*
 * Engine command that gathers every peer id referenced by a list of messages and fetches their
 * profiles from the cache only. Equality and hashing both go through the message list's equalIds
 * and hashIds helpers, so two commands built over the same message ids compare and hash alike.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.describe
import com.vk.im.engine.utils.equalIds
import com.vk.im.engine.utils.hashIds
import com.vk.im.engine.utils.peers.MessagePeers

internal class MsgListEntitiesLoadCmd(private val msgs: List<Msg>) : BaseCommand<ProfilesInfo>() {

    override fun toString() = "MsgListEntitiesLoadCmd=${msgs.describe()}"

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is MsgListEntitiesLoadCmd) {
            return false
        }

        return msgs.equalIds(other.msgs)
    }

    override fun hashCode() = msgs.hashIds()

    override fun execute(env: EngineApi): ProfilesInfo {
        // The profile lookup is built with Source.CACHE, so the result holds only what the local
        // cache already has for these peers.
        val required = MessagePeers.collectPeerIds(msgs)

        val args = MembersInfoGetArgs.Builder()
                .mergeIds(required)
                .setSource(Source.CACHE)
                .build()

        // Blocks until the nested MembersInfoGetCmd returns and passes its ProfilesInfo straight
        // through.
        return env.executeBlocking(this, MembersInfoGetCmd(args))
    }
}
