package com.vk.im.engine.commands.messages

import com.vk.core.extensions.concat
import com.vk.core.extensions.toList
import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.messages.SearchCommand.SearchResult
import com.vk.im.engine.internal.merge.profiles.ConversationMerge
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.utils.DialogConverter

class MsgSearchSaveCmd(private val result: SearchResult) : BaseCommand<Unit>() {

    override fun execute(env: EngineApi) {
        // Server-adjusted time is read once and used as the timestamp for this whole merge.
        val serverTime = ServerTimeDiff.localTime
        val systemStorage = env.storage.profilesDelegate
        val storageVersion = systemStorage.currentVersion
        // Only result.dialogs feed the peer search index; msgsDialogs are merged into dialogs
        // below but not indexed.
        env.storage.searchDelegate.updatePeersSearchIndex(DialogConverter.fromDialogInfos(result.dialogs),
                result.membersInfo)
        ConversationMerge(result.membersInfo, storageVersion, serverTime).map(env)
        // Dialogs from peer matches and from message matches are merged together in one pass.
        DialogsMerge(result.dialogs.concat(result.msgsDialogs.toList())).map(env)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MsgSearchSaveCmd

        if (result != other.result) return false

        return true
    }

    override fun hashCode(): Int {
        return result.hashCode()
    }

    override fun toString(): String {
        return "MsgSearchSaveCmd(result=$result)"
    }
}
