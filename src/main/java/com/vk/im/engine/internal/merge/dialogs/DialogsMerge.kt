/*
 * Writes incoming dialog data into stored dialog entries while keeping local state that the
 * incoming data does not carry. doMap collects the incoming dialog ids and runs DialogsMergeTask
 * in a storage transaction. The task loads the stored entries for those ids and the current
 * profiles phase. mergeDialogs then builds one entry per incoming dialog, either fresh or merged
 * with its stored counterpart, and puts them all in a single call. The returned list follows the
 * input order.
 */
package com.vk.im.engine.internal.merge.dialogs

import android.util.SparseArray
import com.vk.core.extensions.toValueList
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.internal.storage.dialogmodel.DialogEntry
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntList

class DialogsMerge(private val dialogs: List<DialogInfo>) : Transformer<List<DialogEntry>>() {

    constructor(model: DialogInfo) : this(listOf(model))

    constructor(model: SparseArray<DialogInfo>) : this(model.toValueList())

    override fun doMap(env: EngineApi): List<DialogEntry> {
        // An empty input returns at once, with no transaction and no write.
        if (dialogs.isEmpty()) return emptyList()

        val dialogIds = IntArrayList(dialogs.size)
        dialogIds.ensureCapacity(dialogs.size)
        for (dialog in dialogs) {
            dialogIds.add(dialog.dialogId)
        }

        return env.storage.runInTransaction(DialogsMergeTask(dialogIds, env))
    }

    private inner class DialogsMergeTask(
            private val ids: IntList,
            private val env: EngineApi) : Query<List<DialogEntry>> {

        override fun run(storage: EngineStorage): List<DialogEntry>? {
            // The result is keyed by dialog id. A dialog with no stored entry gives null from get
            // below, and that selects the insert path.
            val oldDialogs = storage.dialogsDelegate.entryDelegate.getByIds(ids)
            val phase = storage.profilesDelegate.phase
            return mergeDialogs(env, dialogs, oldDialogs, phase)
        }

    }

    private fun mergeDialogs(
            env: EngineApi,
            dialogs: List<DialogInfo>,
            oldDialogs: SparseArray<DialogEntry>,
            phase: Int): List<DialogEntry> {
        val result = ArrayList<DialogEntry>(dialogs.size)

        for (newDialog in dialogs) {
            val oldDialog = oldDialogs.get(newDialog.dialogId)

            val newDialogEntry: DialogEntry
            // A dialog seen for the first time shows its pinned message whenever one exists,
            // always marks its keyboard visible and is stamped with the current phase.
            if (oldDialog == null) {
                // Insert full DialogEntry
                newDialogEntry = DialogEntry(newDialog).copy(
                        pinnedMsg = newDialog.pinnedMsg?.withIds { env.storage.profilesDelegate.generateId() },
                        pinnedMsgVisible = newDialog.pinnedMsg != null,
                        keyboardVisible = true,
                        phaseId = phase
                )
            } else {
                // Update partial DialogEntry
                val newPinned = newDialog.pinnedMsg
                val oldPinned = oldDialog.pinnedMsg

                val noPinnedInConv = newPinned == null
                // Example: the stored pin has vkId 10 and is hidden. A new pin with vkId 10 stays
                // hidden, a new pin with vkId 11 becomes visible, and no new pin gives false.
                val pinnedIsVisible =
                        if (noPinnedInConv) {
                            false
                        } else if (oldPinned == null || newPinned!!.vkId != oldPinned.vkId) {
                            // Make visible changed or new pinned msg
                            true
                        } else {
                            // Save old pinned visible flag
                            oldDialog.pinnedMsgVisible
                        }


                val botKeyboard = newDialog.botKeyboard
                // The keyboard is compared by equality with the stored one. The same keyboard
                // keeps its stored visibility, a different one is shown, and a missing one is
                // hidden.
                val keyboardIsVisible =
                        if (botKeyboard == null) {
                            false
                        } else if (botKeyboard != oldDialog.keyboard) {
                            // Make visible new keyboard
                            true
                        } else {
                            // Save old keyboard visible flag
                            oldDialog.keyboardVisible
                        }


                // Stored read marks and the stored unread count are kept only when both incoming
                // marks are lower. Example: stored in 50 and out 40, incoming in 50 and out 30.
                // The in marks are equal, so peerChanged is true and all three values come from
                // newDialog.
                val peerChanged = newDialog.readTillInMsgVkId >= oldDialog.readTillInMsgVkId || newDialog.readTillOutMsgVkId >= oldDialog.readTillOutMsgVkId

                val lastReadInMsgVkId = if (peerChanged) newDialog.readTillInMsgVkId else oldDialog.readTillInMsgVkId
                val lastReadOutMsgVkId = if (peerChanged) newDialog.readTillOutMsgVkId else oldDialog.readTillOutMsgVkId
                val unreadCount = if (peerChanged) newDialog.countUnread else oldDialog.countUnread
                // Apart from the read state chosen above and the visibility flags, only
                // pushSettingsLocal is carried over from the stored entry. The pinned message gets
                // fresh local ids on every merge.
                newDialogEntry = DialogEntry(newDialog).copy(
                        readTillInMsgVkId = lastReadInMsgVkId,
                        readTillOutMsgVkId = lastReadOutMsgVkId,
                        countUnread = unreadCount,
                        pushSettingsLocal = oldDialog.pushSettingsLocal,
                        pinnedMsg = newDialog.pinnedMsg?.withIds { env.storage.profilesDelegate.generateId() },
                        pinnedMsgVisible = pinnedIsVisible,
                        keyboardVisible = keyboardIsVisible,
                        phaseId = phase
                )
            }

            result.add(newDialogEntry)
        }

        // Writes go through env.storage, inside the transaction opened in doMap.
        env.storage.dialogsDelegate.entryDelegate.put(result)
        return result
    }
}
