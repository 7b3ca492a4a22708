/*
 * Merges a freshly pulled page of dialogs with the page already held, so that old dialogs lying
 * just outside the pulled peer range are kept rather than dropped. merge compares the pulled
 * bounds, startPeerId and the last pulled peer, with the first and last peers of the old list,
 * where higher peers sit at the front, and picks a case. mergeNewerDialogs prepends old dialogs
 * above the pulled page, and mergeBoth prepends and appends them around it. Each path that adds
 * dialogs then uses copyLatestMessages and copyExpired to carry over per-dialog state, and takes
 * each edge's history flags from whichever page now bounds that edge.
 */
package com.vk.im.engine.utils

import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogsHistory

/**
 * Перемешивает новую подгрузку диалогов со старой. Может возникнуть
 * ситация когда между старой и новой подгрузками существуют диалоги, которые нужно добавить.
 */
object DialogsHistoryMerger {
    fun merge(currDialogs: DialogsHistory, dialogsAfterPull: DialogsHistory, startPeerId: Peer): DialogsHistory {
        // Нижняя граница новой подгрузки
        val endPeerId = if (dialogsAfterPull.list.isEmpty()) Peer.empty() else dialogsAfterPull.list.last().peer
        // With old peers 90..50: start 100 and end 60 take the second branch, start 80 and end 40
        // the third, and start 80 and end 60 the fourth.
        return when {
            // Новая подгрузка полностью покрывает старую
            currDialogs.list.isEmpty()
                    || startPeerId >= currDialogs.list.first().peer && endPeerId <= currDialogs.list.last().peer -> dialogsAfterPull.copy()
            // Старая подгрузка продолжается ниже новой
            startPeerId >= currDialogs.list.first().peer && endPeerId > currDialogs.list.last().peer -> {
                // Old dialogs are appended only when the pulled page reports history below it that
                // is also cached; otherwise the pulled page is returned on its own.
                if (!dialogsAfterPull.hasHistoryBefore || !dialogsAfterPull.hasHistoryBeforeCached) {
                    return dialogsAfterPull.copy()
                }

                // Keeps old dialogs below the pulled page's last peer and skips any dialog id the
                // pull already holds, so no dialog appears twice.
                val currDialogsOld = currDialogs.list
                        .filter { it.peer < endPeerId && !dialogsAfterPull.list.any { d -> d.dialogId == it.dialogId } }

                if (currDialogsOld.isEmpty()) {
                    return dialogsAfterPull.copy()
                }

                val result = DialogsHistory(dialogsAfterPull)
                // The old dialogs go after the pulled ones in their old order.
                result.list.addAll(currDialogsOld)

                copyLatestMessages(result, currDialogs, currDialogsOld)
                copyExpired(result, currDialogs, currDialogsOld)

                // The bottom edge of the result now comes from the old page, so its below-flags
                // come from there too.
                result.hasHistoryBefore = currDialogs.hasHistoryBefore
                result.hasHistoryBeforeCached = currDialogs.hasHistoryBeforeCached

                result
            }
            startPeerId < currDialogs.list.first().peer && endPeerId <= currDialogs.list.last().peer -> mergeNewerDialogs(currDialogs, dialogsAfterPull, startPeerId)
            startPeerId < currDialogs.list.first().peer && endPeerId > currDialogs.list.last().peer -> mergeBoth(currDialogs, dialogsAfterPull, startPeerId, endPeerId)
            else -> dialogsAfterPull.copy()
        }
    }

    /** Добавляет в начало диалоги старой подгрузки, которые новее startPeerId */
    private fun mergeNewerDialogs(currDialogs: DialogsHistory, dialogsAfterPull: DialogsHistory, startPeerId: Peer): DialogsHistory {
        // This mirrors the branch above for the top edge: old dialogs above startPeerId are added
        // only if the pulled page reports cached history above it.
        if (!dialogsAfterPull.hasHistoryAfter || !dialogsAfterPull.hasHistoryAfterCached) {
            return dialogsAfterPull.copy()
        }

        val currDialogsNew = currDialogs.list
                .filter { it.peer > startPeerId && !dialogsAfterPull.list.any { d -> d.dialogId == it.dialogId } }

        if (currDialogsNew.isEmpty()) {
            return dialogsAfterPull.copy()
        }

        val result = DialogsHistory(dialogsAfterPull)
        // Inserting at index 0 puts the newer old dialogs ahead of the pulled ones and keeps their
        // order.
        result.list.addAll(0, currDialogsNew)

        copyLatestMessages(result, currDialogs, currDialogsNew)
        copyExpired(result, currDialogs, currDialogsNew)

        result.hasHistoryAfter = currDialogs.hasHistoryAfter
        result.hasHistoryAfterCached = currDialogs.hasHistoryAfterCached

        return result
    }

    private fun mergeBoth(currDialogs: DialogsHistory, dialogsAfterPull: DialogsHistory, startPeerId: Peer, endPeerId: Peer): DialogsHistory {
        // Returns the pulled page only when neither edge has cached history; otherwise each edge
        // is filled on its own.
        if ((!dialogsAfterPull.hasHistoryAfter || !dialogsAfterPull.hasHistoryAfterCached)
                && (!dialogsAfterPull.hasHistoryBefore || !dialogsAfterPull.hasHistoryBeforeCached)) {
            return dialogsAfterPull.copy()
        }

        val dialogsUnreadNew = when {
            !dialogsAfterPull.hasHistoryAfter || !dialogsAfterPull.hasHistoryAfterCached -> emptyList<Dialog>()
            else -> {
                currDialogs.list
                        .filter { it.peer > startPeerId && !dialogsAfterPull.list.any { d -> d.dialogId == it.dialogId } }
            }
        }
        val dialogsReadNew = when {
            !dialogsAfterPull.hasHistoryBefore || !dialogsAfterPull.hasHistoryBeforeCached -> emptyList<Dialog>()
            else -> {
                currDialogs.list
                        .filter { it.peer < endPeerId && !dialogsAfterPull.list.any { d -> d.dialogId == it.dialogId } }
            }
        }
        // An edge keeps the pulled page's flags when nothing was added there, because the pulled
        // page still bounds it. For example, no old dialogs below endPeerId leaves
        // hasHistoryBefore as the pull set it.
        val needCopyOldFlagsAfter = !dialogsAfterPull.hasHistoryAfter || !dialogsAfterPull.hasHistoryAfterCached || dialogsUnreadNew.isEmpty()
        val needCopyOldFlagsBefore = !dialogsAfterPull.hasHistoryBefore || !dialogsAfterPull.hasHistoryBeforeCached || dialogsReadNew.isEmpty()

        val result = DialogsHistory(dialogsAfterPull)
        result.list.addAll(0, dialogsUnreadNew)
        result.list.addAll(dialogsReadNew)

        copyLatestMessages(result, currDialogs, dialogsUnreadNew)
        copyLatestMessages(result, currDialogs, dialogsReadNew)

        copyExpired(result, currDialogs, dialogsUnreadNew)
        copyExpired(result, currDialogs, dialogsReadNew)

        result.hasHistoryAfter = if (needCopyOldFlagsAfter) dialogsAfterPull.hasHistoryAfter else currDialogs.hasHistoryAfter
        result.hasHistoryAfterCached = if (needCopyOldFlagsAfter) dialogsAfterPull.hasHistoryAfterCached else currDialogs.hasHistoryAfterCached
        result.hasHistoryBefore = if (needCopyOldFlagsBefore) dialogsAfterPull.hasHistoryBefore else currDialogs.hasHistoryBefore
        result.hasHistoryBeforeCached = if (needCopyOldFlagsBefore) dialogsAfterPull.hasHistoryBeforeCached else currDialogs.hasHistoryBeforeCached

        return result
    }

    /**
     * Stores, under the same dialog id in result, the value looked up in from for each added
     * dialog.
     */
    private fun copyLatestMessages(result: DialogsHistory, from: DialogsHistory, dialogs: List<Dialog>) {
        for (d in dialogs) {
            result.latestMsg.put(d.dialogId, from.latestMsg[d.dialogId])
        }
    }

    /**
     * An added dialog is marked expired only if the old page had it marked; no entries are removed
     * from result.expired.
     */
    private fun copyExpired(result: DialogsHistory, from: DialogsHistory, dialogs: List<Dialog>) {
        for (d in dialogs) {
            if (from.expired.contains(d.dialogId)) {
                result.expired.add(d.dialogId)
            }
        }
    }
}
