/*
 * Fills a LongPollInfo with the users, emails, groups, dialogs and messages whose ids were
 * gathered in a LongPollDeleteSink. load makes one request for each id set that is not empty, in a
 * fixed order. Dialog ids fan out through HistoryFetcher to one history request each. Every step
 * writes into the shared result, so an exception from any request ends load with the entries of
 * earlier steps already stored.
 */
package com.vk.im.engine.internal.longpoll

import android.util.SparseArray
import com.vk.core.extensions.putAll
import com.vk.im.api.ApiExecutor
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.internal.api_commands.users2.UsersGetApiCmd
import com.vk.im.engine.internal.api_commands.groups.GroupsGetByIdCommand
import com.vk.im.engine.internal.api_commands.users.UsersGetCommand
import com.vk.im.engine.internal.api_commands.messages.GetMessagesByIdApiCmd
import java.io.IOException
import java.util.HashMap

internal class HistoryLoader(
    private val source: LongPollDeleteSink,
    private val ownerId: Int,
    private val fields: String,
    requestedExtended: Boolean,
    private val result: LongPollInfo
) {

    // The constructor flag is not used; every request is made with this set to false.
    internal val extended = false

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    fun load(executor: ApiExecutor) {
        if (source.userIds.isNotEmpty) {
            val usersCmd = UsersGetCommand(source.userIds, fields, extended)
            val users = usersCmd.execute(executor)
            result.users.putAll(users)
        }
        if (source.emailIds.isNotEmpty) {
            val emailsCmd = UsersGetApiCmd(source.emailIds, extended)
            val emails = emailsCmd.execute(executor)
            result.emails.putAll(emails)
        }
        if (source.groupIds.isNotEmpty) {
            val groupsCmd = GroupsGetByIdCommand(source.groupIds, extended)
            val groups = groupsCmd.execute(executor)
            result.groups.putAll(groups)
        }
        // Dialog members from the history responses go into users, emails and groups after the
        // direct lookups above. Each latest message is also added to messages under its vkId.
        if (source.dialogIds.isNotEmpty) {
            val dialogs = SparseArray<DialogInfo>()
            val latestMsgs = HashMap<Int, Msg>()
            val members = Profiles()
            // forEach calls HistoryFetcher.accept once per dialog id. Those calls fill the three
            // collections before History wraps them.
            source.dialogIds.forEach(HistoryFetcher(this, executor, dialogs, latestMsgs, members))
            val history = History(dialogs, latestMsgs, members)
            result.dialogs.putAll(history.dialogs)
            result.latestMsgs.putAll(history.latestMsg)
            for (msg in history.latestMsg.values) {
                result.messages.put(msg.vkId, msg)
            }
            result.users.putAll(history.members.users)
            result.emails.putAll(history.members.emails)
            result.groups.putAll(history.members.groups)
        }
        // Messages requested by id are put after the latest dialog messages, so both end up in the
        // same messages map.
        if (source.msgIds.isNotEmpty) {
            val msgsCmd = GetMessagesByIdApiCmd.Builder()
                .setMsgIds(source.msgIds)
                .setCurrentUserId(ownerId)
                .setAwaitNetwork(extended)
                .build()

            val msgs = msgsCmd.execute(executor)
            for ((id, msg) in msgs) result.messages.put(id, msg)
        }
    }

    /**
     * Groups the three collections filled by HistoryFetcher so load can copy them into result.
     */
    private data class History(val dialogs: SparseArray<DialogInfo>,
                               val latestMsg: Map<Int, Msg>,
                               val members: Profiles)

}
