/*
 * Turns one conversations response into a page of dialogs: the init block copies dialogs, latest
 * messages, member profiles and the unread count out of the response, putting empty collections in
 * place of nulls, and stamps the local creation time. The getters dialogIds, msgAttachIds and
 * lastMsgRef are rebuilt from these fields on every read. lastMsgRef picks the weight of the last
 * dialog's latest message as the anchor for the next page, or falls back to Peer.latest().
 */
package com.vk.im.engine.commands.dialogs

import android.util.SparseArray
import com.vk.im.engine.internal.api_commands.messages.GetConversationsCmd
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Model to hold result of dialogs list request to VK
 */
class DialogsListResult(resp: GetConversationsCmd.ConversationsResponse, reqCount: Int, actualReceivedCount: Int, val offset: Int) {

    val dialogs: List<DialogInfo>

    val isCacheSource: Boolean

    val isEndReached: Boolean

    /**
     * Keyed by the dialog id widened to Long, which is why lookups convert dialogId with toLong().
     */
    val latestMsg: HashMap<Long, Msg>

    val extra: Profiles

    /**
     * Local wall-clock time at construction, not a value from the response.
     */
    val timestamp: Long

    /** The number of dialogs with unread messages the server reported. */
    val unreadCount: Int

    /**
     * Duplicate dialog ids collapse into one entry because the result is a set.
     */
    val dialogIds: IntArraySet
        get() {
            val res = IntArraySet()
            for (dialog in dialogs) {
                res.add(dialog.dialogId)
            }
            return res
        }

    val msgAttachIds: SparseArray<IntCollection>
        get() {
            val result = SparseArray<IntCollection>()
            for (msg in latestMsg.values) {
                // Maps each dialog to a one-element list holding its latest message's local id; a
                // later message for the same dialogId replaces the earlier one.
                result.put(msg.dialogId, IntArrayList.of(msg.localId))
            }
            return result
        }

    val lastMsgRef: Peer
        get() {
            var msgWeight: Peer? = null
            if (dialogs.isNotEmpty()) {
                val lastDialog = dialogs.last()
                val lastMsg = latestMsg[lastDialog.dialogId.toLong()]
                // Requires latestMsg to hold an entry for the last dialog; otherwise the !!
                // throws.
                msgWeight = lastMsg!!.weight
            }
            // Cache-sourced results and an empty page both give Peer.latest() instead of a message
            // weight.
            return if (isCacheSource || msgWeight == null) Peer.latest() else Peer(msgWeight)
        }

    val dialogCount: Int
        get() = dialogs.size

    init {
        this.dialogs = resp.dialogs ?: emptyList()
        // Only a request made with the NO_LIMIT sentinel count counts as cache-sourced.
        this.isCacheSource = reqCount == DialogsHistoryRefreshCmd.NO_LIMIT
        // For example, 15 dialogs against an actualReceivedCount of 20 marks the end as reached;
        // 20 against 20 does not.
        this.isEndReached = this.dialogs.size < actualReceivedCount
        this.latestMsg = resp.latestMsg ?: HashMap()
        this.extra = resp.members ?: Profiles()
        this.unreadCount = resp.unreadCount
        this.timestamp = System.currentTimeMillis()
    }
}
