package com.vk.im.engine.internal.longpoll

import android.util.SparseArray
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.users.User

/**
 * Entities loaded for one batch of long-poll events (by HistoryLoader), read by the event handlers when they apply the
 * events. The server/key/ts record of the long poll itself is LongPollInfo2.
 */
class LongPollInfo {
    val users = SparseArray<User>()
    val groups = SparseArray<Group>()
    val emails = SparseArray<Email>()
    val dialogs = SparseArray<DialogInfo>()
    /** The latest message of each loaded dialog, by dialog id. */
    val latestMsgs = HashMap<Int, Msg>()
    /** Loaded messages by vkId. */
    val messages = SparseArray<Msg>()
}
