/*
 * Loads messages by local id through the engine, then loads profile info for the peers those
 * messages refer to, and returns both in a Result. Both steps are blocking engine calls. The
 * member lookup uses the caller's source and payload and waits for the network.
 */
package com.vk.im.ui.msgtext

import com.vk.core.extensions.values
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.commands.messages.GetMessagesCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.peers.MessagePeers

class MessageLoader {

    /**
     * Wraps the single id in a one-element list so it goes through the same two-step load as
     * loadMessage.
     */
    fun load(imEngine: ImEngine, msgLocalId: Int, source: Source, payload: Any?)
            : Result {
        return loadMessage(imEngine, IntArrayList.of(msgLocalId), source, payload)
    }

    fun loadMessage(imEngine: ImEngine, ids: IntCollection, source: Source, payload: Any? = null)
            : Result {
        // The cast assumes GetMessagesCmd yields an EntityIntMap of messages.
        val msgMap = imEngine.executeBlocking(this, GetMessagesCmd(ids)) as EntityIntMap<Msg>
        // Only messages in the cached part of the map contribute peer ids to the member lookup.
        val peerIds = MessagePeers.collectPeerIds(msgMap.cached.values())

        val members = imEngine.executeBlocking(this, MembersInfoGetCmd(
                MembersInfoGetArgs.Builder()
                        .mergeIds(peerIds)
                        .setSource(source)
                        .setAwaitNetwork(true)
                        .setPayload(payload)
                        .build()
        )) as ProfilesInfo

        return Result(msgMap, members)
    }

    data class Result(
            val msg: EntityIntMap<Msg>,
            val members: ProfilesInfo
    )
}
