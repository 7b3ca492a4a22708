/*
 * Refreshes one window of a dialog's message history from the network, then reads the same window
 * back from the cache. It then asks the network for the participant profiles that the cached data
 * marks as missing or expired. The window is picked the same way for both history requests:
 * sinceWeight with direction if sinceWeight is set, otherwise around msgVkId, otherwise around the
 * unread position. All steps run as nested blocking commands in that order, and the cache read
 * comes after the network request. The command returns Unit, so nothing fetched is handed back to
 * the caller.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.commands.messages.MsgHistoryGetArgs
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Source

/**
 * The primary constructor is private and is the only one that accepts msgVkId.
 */
class MsgListRefreshHistoryCmd private constructor(
        private val dialogId: Int,
        private val sinceWeight: Peer?,
        private val direction: Direction?,
        private val msgVkId: Long?,
        private val limit: Int,
        private val lock: Any?
) : BaseCommand<Unit>() {

    /**
     * The public constructor always passes null for msgVkId.
     */
    constructor(dialogId: Int, sinceWeight: Peer?, direction: Direction?, limit: Int, lock: Any?) :
            this(dialogId, sinceWeight, direction, null, limit, lock)

    override fun execute(env: EngineApi) {
        // Precondition: a sinceWeight needs a direction. Because of this check, the direction!!
        // calls below cannot throw.
        if (sinceWeight != null && direction == null) {
            throw IllegalArgumentException("order is null")
        }
        // Branch order decides the window: sinceWeight wins over msgVkId. For example, sinceWeight
        // = null and msgVkId = null fall through to aroundUnread.
        val args: MsgHistoryGetArgs =
                if (sinceWeight != null) {
                    MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                            .setDialogId(dialogId)
                            .sinceWeight(sinceWeight, direction!!)
                            .setLimit(limit)
                            .setSource(Source.NETWORK)
                            .setAwaitNetwork(true)
                            .build()
                } else if (msgVkId != null) {
                    MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                            .setDialogId(dialogId)
                            .aroundVkIdLong(msgVkId)
                            .setLimit(limit)
                            .setSource(Source.NETWORK)
                            .setAwaitNetwork(true)
                            .build()
                } else {
                    MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                            .setDialogId(dialogId)
                            .aroundUnread()
                            .setLimit(limit)
                            .setSource(Source.NETWORK)
                            .setAwaitNetwork(true)
                            .build()
                }
        // The network result is discarded. Only the cache read below is used further.
        env.executeBlocking(this,
                MsgHistoryGetCmd(args))
        // Mirrors the network arguments branch for branch, but reads from the cache and does not
        // set awaitNetwork.
        val args2: MsgHistoryGetArgs =
                if (sinceWeight != null) {
                    MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                            .setDialogId(dialogId)
                            .sinceWeight(sinceWeight, direction!!)
                            .setLimit(limit)
                            .setSource(Source.CACHE)
                            .build()
                } else if (msgVkId != null) {
                    MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                            .setDialogId(dialogId)
                            .aroundVkIdLong(msgVkId)
                            .setLimit(limit)
                            .setSource(Source.CACHE)
                            .build()
                } else {
                    // With neither sinceWeight nor msgVkId, the cache read is centered on the
                    // unread position, the same as the network request.
                    MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                            .setDialogId(dialogId)
                            .aroundUnread()
                            .setLimit(limit)
                            .setSource(Source.CACHE)
                            .build()
                }
        val history = env.executeBlocking(this,
                MsgHistoryGetCmd(args2))
        // Loads cached profiles for every member the cached page refers to, through
        // MsgListLoadRelatedEntitiesCmd.
        val re = env.executeBlocking(this,
                MsgListLoadRelatedEntitiesCmd(history.list))
        // Only ids returned by collectMissedExpired on each cached profile group are requested
        // from the network.
        val userIds = re.users.collectMissedExpired()
        val emailIds = re.emails.collectMissedExpired()
        val groupIds = re.groups.collectMissedExpired()
        // The lock object travels with the member request as its payload. It is the only use of
        // lock in this class.
        val args3 = MembersInfoGetArgs.Builder()
                .addUserIds(userIds)
                .addEmailIds(emailIds)
                .addGroupIds(groupIds)
                .setSource(Source.NETWORK)
                .setAwaitNetwork(true)
                .setPayload(lock)
                .build()
        env.executeBlocking(this, MembersInfoGetCmd(args3))
    }

    override fun toString() =
            "MsgListRefreshHistoryCmd(dialogId=$dialogId, sinceWeight=$sinceWeight, " +
                    "direction=$direction, msgVkId=$msgVkId, limit=$limit)"

    /**
     * lock is excluded from equals and hashCode, so two refreshes of the same window with
     * different locks compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MsgListRefreshHistoryCmd
        if (dialogId != other.dialogId) return false
        if (sinceWeight != other.sinceWeight) return false
        if (direction != other.direction) return false
        if (msgVkId != other.msgVkId) return false
        if (limit != other.limit) return false
        return true
    }

    override fun hashCode() =
            (((dialogId * 31 + (sinceWeight?.hashCode() ?: 0)) * 31 + (direction?.hashCode() ?: 0)) * 31 + (msgVkId?.hashCode()
                    ?: 0)) * 31 + limit
}
