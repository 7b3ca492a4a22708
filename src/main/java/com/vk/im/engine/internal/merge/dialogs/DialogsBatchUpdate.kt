/*
 * Stores a batch of dialogs and then updates the stored dialog-list peer and flags, all inside one
 * storage transaction. doMap opens the transaction with DialogsBatchUpdateTask. The task runs
 * DialogsMerge on the dialogs first, then sets the peer. It then either sets the given flags or
 * resets them, depending on clearPeer. When history flags exist and are enabled, they are replaced
 * by a disabled entry that carries the same flags value.
 */
package com.vk.im.engine.internal.merge.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.internal.storage.delegates.dialogs.entry.DialogEntryStorage
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.dialogs.DialogHistoryFlags
import com.vk.im.engine.models.dialogs.DialogInfo

class DialogsBatchUpdate constructor(
        private val dialogs: List<DialogInfo>,
        private val value: Peer?,
        private val flags: Int,
        private val clearPeer: Boolean) : Transformer<Unit>() {

    override fun doMap(env: EngineApi) {
        val dialogsDelegate = env.storage.dialogsDelegate.entryDelegate
        env.storage.runInTransaction(DialogsBatchUpdateTask(env, dialogsDelegate))
    }

    private inner class DialogsBatchUpdateTask constructor(private val env: EngineApi, private val dialogsDelegate: DialogEntryStorage) : Query<Unit> {

        override fun run(storage: EngineStorage) {
            DialogsMerge(dialogs).map(env)
            // History flags are read here, before the setPeer and setFlags writes below, and the
            // value read is what decides the last step.
            val historyFlags = dialogsDelegate.getHistoryFlags()
            dialogsDelegate.setPeer(value)
            if (clearPeer)
                dialogsDelegate.setFlags(flags)
            else
                dialogsDelegate.resetFlags()

            if (historyFlags != null && historyFlags.enabled)
                dialogsDelegate.setHistoryFlags(DialogHistoryFlags(false, flags))
        }

    }

}
