/*
 * Persists a SearchCommand result. It refreshes the peer search index from the found conversations
 * and their profiles, then merges the profiles, then all dialogs, into storage. The profile merge
 * is stamped with the profiles storage phase and the time from ServerTimeDiff.getLocalTime, both
 * read before anything is written.
 */
package com.vk.im.engine.commands.messages

import com.vk.core.extensions.toList
import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.messages.SearchCommand
import com.vk.im.engine.internal.merge.profiles.ConversationMerge
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.utils.fromDialogInfos

class MsgSearchSaveCmd(private val result: SearchCommand.Result) : BaseCommand<Unit>() {

    override fun execute(env: EngineApi) {
        val serverTime = ServerTimeDiff.getLocalTime()
        val systemStorage = env.storage.profilesDelegate
        val storageVersion = systemStorage.phase
        env.storage.searchDelegate.updatePeersSearchIndex(fromDialogInfos(result.dialogs),
                result.membersInfo)
        ConversationMerge(result.membersInfo, storageVersion, serverTime).map(env)
        // Dialogs from conversation matches and from matched messages go through a single merge.
        DialogsMerge(result.dialogs + result.msgsDialogs.toList()).map(env)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MsgSearchSaveCmd

        // Two saves are equal only when their search results are equal.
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
