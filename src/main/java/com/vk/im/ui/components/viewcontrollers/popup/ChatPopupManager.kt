/*
 * Creates, shows and tracks the dialogs of a chat settings screen: pickers for an avatar action
 * and a do-not-disturb period, yes/no confirmations, and progress dialogs for avatar, title,
 * invite, kick, leave, return and clear operations. Each dialog lives in its own nullable field,
 * which its onDismiss callback sets back to null. Each show method returns early while
 * NullChecks.isShowing reports that dialog, so a second call does not stack a duplicate. Every
 * progress dialog except the clear one is built later: its show method cancels any action pending
 * under that dialog's token in the task queue, then posts a new action that creates and shows the
 * dialog. The matching dismiss method cancels the pending action and dismisses the dialog if it
 * exists, and dismissAll does this for every dialog.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.Dialog
import android.content.Context
import android.support.annotation.StringRes
import android.support.annotation.UiThread
import com.vk.core.extensions.CollectionExtensions
import com.vk.core.extensions.NullChecks
import com.vk.im.ui.R
import com.vk.im.ui.components.common.AvatarAction
import java.util.concurrent.TimeUnit

/**
 * All calls are expected on the UI thread, and the dialog fields are read and written without
 * synchronisation. taskQueue does the deferred showing of progress dialogs, and every isForced or
 * force flag is passed to it unchanged.
 */
@UiThread
class ChatPopupManager(private val context: Context, private val taskQueue: DelayedActionHandler) {

    /**
     * Holds what all instances share: the row models, the queue tokens and the avatar action
     * table.
     */
    private companion object PopupModels {
        data class AvatarActionRes(@StringRes val labelResId: Int)
        /**
         * duration is in milliseconds and is handed to the DND picker's callback; the forever row
         * uses -1.
         */
        data class DndPeriod(val duration: Long, @StringRes val titleResId: Int)

        // Tokens identifying the delayed show actions queued in the task queue
        private val avatarProgressToken = Any()
        /**
         * Each Any() is a distinct object equal only to itself, so every dialog has its own key in
         * the task queue.
         */
        private val titleProgressToken = Any()
        private val inviteProgressToken = Any()
        private val kickProgressToken = Any()
        private val leaveProgressToken = Any()
        private val returnProgressToken = Any()

        /**
         * The map keeps insertion order, and this order, not the caller's list, sets the row order
         * of the avatar picker.
         */
        private val models = linkedMapOf(
                AvatarAction.CHANGE_BY_GALLERY to AvatarActionRes(R.string.vkim_chat_settings_avatar_from_gallery),
                AvatarAction.CHANGE_BY_CAMERA to AvatarActionRes(R.string.vkim_chat_settings_avatar_from_camera),
                AvatarAction.REMOVE to AvatarActionRes(R.string.vkim_chat_settings_avatar_remove)
        )
    }

    /**
     * Each field is non-null from creation until that dialog's onDismiss runs. Show methods check
     * it to avoid duplicates, and dismiss methods use it to close the dialog.
     */
    private var avatarDialog: Dialog? = null
    private var removeAvatarDialog: Dialog? = null
    private var avatarProgressDialog: Dialog? = null
    private var titleProgressDialog: Dialog? = null

    private var dndDialog: Dialog? = null

    private var inviteProgressDialog: Dialog? = null
    private var kickProgressDialog: Dialog? = null
    private var leaveConfirmDialog: Dialog? = null
    private var leaveProgressDialog: Dialog? = null
    private var returnProgressDialog: Dialog? = null

    private var clearConfirmDialog: Dialog? = null
    private var clearProgressDialog: Dialog? = null

    fun showAvatarActionPicker(actions: List<AvatarAction>, onSelect: ((AvatarAction) -> (Unit))?) {
        // An empty action list shows nothing rather than an empty list dialog.
        if (NullChecks.isShowing(avatarDialog) || actions.isEmpty()) {
            return
        }
        // The copy lets filtering leave the shared companion map intact. For example, actions
        // [REMOVE, CHANGE_BY_CAMERA] leaves keys in map order [CHANGE_BY_CAMERA, REMOVE].
        val actionResIds: MutableMap<AvatarAction, AvatarActionRes> = LinkedHashMap(models)
        CollectionExtensions.retainKeys(actionResIds, actions)
        // actionIds and labels come from the same map, so row i maps back to actionIds[i]. In the
        // example above, a click on row 0 yields CHANGE_BY_CAMERA.
        val actionIds = actionResIds.keys.toList()
        val labelIds = actionResIds.values.map { it.labelResId }
        val labels = labelIds.map { context.getString(it) }
        avatarDialog = PopupDialogs.createListDialog(
                context,
                items = labels,
                onItemClick = {
                    val action = actionIds[it]
                    action?.let { onSelect?.invoke(it) }
                },
                onDismiss = { avatarDialog = null }
        )
        // The field was assigned just above and no dismiss can have run yet, so !! holds here.
        avatarDialog!!.show()
    }

    fun showRemoveAvatarConfirm(onPositive: (() -> (Unit))?) {
        if (NullChecks.isShowing(removeAvatarDialog)) {
            return
        }
        removeAvatarDialog = PopupDialogs.createSubmitDialog(
                context,
                titleRes = R.string.vkim_confirm,
                messageRes = R.string.vkim_popup_avatar_remove_submit_desc,
                positiveRes = R.string.vkim_popup_avatar_remove_submit_yes,
                negativeRes = R.string.vkim_no,
                onPositive = onPositive,
                onDismiss = { removeAvatarDialog = null }
        )
        removeAvatarDialog!!.show()
    }

    fun showAvatarProgress(action: AvatarAction, onCancelListener: (() -> (Unit))?, isForced: Boolean = false) {
        if (NullChecks.isShowing(avatarProgressDialog)) {
            return
        }
        // Only REMOVE gets the removal text; both change actions share the change text.
        val msgResId = when (action) {
            AvatarAction.REMOVE -> R.string.vkim_popup_avatar_remove_progress_desc
            else -> R.string.vkim_popup_avatar_change_progress_desc
        }
        // The guard only checks the dialog, not the queue. Cancelling first means a repeat call
        // made before the dialog appears replaces the earlier queued action and its cancel
        // listener.
        taskQueue.cancelPending(avatarProgressToken)
        taskQueue.postRunnable(Runnable { createAvatarProgress(msgResId, onCancelListener) }, avatarProgressToken, isForced)
    }

    /**
     * Cancelling covers an operation that ends before the queued show has run, so no dialog
     * appears afterwards.
     */
    fun dismissAvatarProgress() {
        taskQueue.cancelPending(avatarProgressToken)
        avatarProgressDialog?.dismiss()
    }

    /**
     * The title progress dialog is queued by queueTitleProgress further down.
     */
    fun dismissTitleProgress() {
        taskQueue.cancelPending(titleProgressToken)
        titleProgressDialog?.dismiss()
    }

    fun showDndPicker(onSelect: ((Long) -> (Unit))?, onCancelListener: (() -> (Unit))?) {
        if (NullChecks.isShowing(dndDialog)) {
            return
        }
        // This local list shadows the companion models. Its durations in milliseconds are
        // 3,600,000, 28,800,000, 86,400,000 and 604,800,000, then -1 for forever.
        val models = listOf(
                DndPeriod(TimeUnit.HOURS.toMillis(1), R.string.vkim_popup_dialog_dnd_period_1hour),
                DndPeriod(TimeUnit.HOURS.toMillis(8), R.string.vkim_popup_dialog_dnd_period_8hour),
                DndPeriod(TimeUnit.DAYS.toMillis(1), R.string.vkim_popup_dialog_dnd_period_1day),
                DndPeriod(TimeUnit.DAYS.toMillis(7), R.string.vkim_popup_dialog_dnd_period_1week),
                DndPeriod(-1, R.string.vkim_popup_dialog_dnd_period_forever)
        )
        val labels = models.map { context.getString(it.titleResId) }
        // Row index equals position in models because labels were mapped from it in order, so
        // picking the last row hands -1 to onSelect. onCancel gets only the caller's listener,
        // while onDismiss always clears the field.
        dndDialog = PopupDialogs.createListDialog(
                context,
                titleRes = R.string.vkim_popup_dialog_dnd_period_title,
                items = labels,
                onItemClick = { onSelect?.invoke(models[it].duration) },
                onDismiss = { dndDialog = null },
                onCancel = onCancelListener
        )
        dndDialog!!.show()
    }

    fun showInviteProgress(onCancelListener: (() -> (Unit))?, isForced: Boolean = false) {
        if (NullChecks.isShowing(inviteProgressDialog)) {
            return
        }
        val msgResId = R.string.vkim_popup_invite_to_chat_progress_desc
        taskQueue.cancelPending(inviteProgressToken)
        taskQueue.postAction({ createInviteProgress(msgResId, onCancelListener) }, inviteProgressToken, isForced)
    }

    fun dismissInviteProgress() {
        taskQueue.cancelPending(inviteProgressToken)
        inviteProgressDialog?.dismiss()
    }

    fun showKickProgress(onCancelListener: (() -> (Unit))?, isForced: Boolean = false) {
        if (NullChecks.isShowing(kickProgressDialog)) {
            return
        }
        val msgResId = R.string.vkim_popup_kick_from_chat_progress_desc
        taskQueue.cancelPending(kickProgressToken)
        taskQueue.postAction({ createKickProgress(msgResId, onCancelListener) }, kickProgressToken, isForced)
    }

    fun dismissKickProgress() {
        taskQueue.cancelPending(kickProgressToken)
        kickProgressDialog?.dismiss()
    }

    fun showLeaveConfirm(isChat: Boolean, onPositive: (() -> (Unit))?) {
        if (NullChecks.isShowing(leaveConfirmDialog)) {
            return
        }
        // The confirmation text depends on chat versus channel. The progress dialog picks its own
        // matching text later, in createLeaveProgress.
        val msgResId = when (isChat) {
            true -> R.string.vkim_msg_header_leave_chat_submit_desc
            false -> R.string.vkim_msg_header_leave_channel_submit_desc
        }
        leaveConfirmDialog = PopupDialogs.createSubmitDialog(
                context,
                messageRes = msgResId,
                positiveRes = R.string.vkim_yes,
                negativeRes = R.string.vkim_no,
                onPositive = { onPositive?.invoke() },
                onDismiss = { leaveConfirmDialog = null }
        )
        leaveConfirmDialog!!.show()
    }

    fun showLeaveProgress(isChat: Boolean, onCancelListener: (() -> (Unit))?, isForced: Boolean = false) {
        if (NullChecks.isShowing(leaveProgressDialog)) {
            return
        }
        taskQueue.cancelPending(leaveProgressToken)
        // isChat is captured here and turned into text only when the queued action runs.
        taskQueue.postAction({ createLeaveProgress(isChat, onCancelListener) }, leaveProgressToken, isForced)
    }

    fun dismissLeaveProgress() {
        taskQueue.cancelPending(leaveProgressToken)
        leaveProgressDialog?.dismiss()
    }

    fun showReturnProgress(isChat: Boolean, onCancelListener: (() -> (Unit))?, isForced: Boolean = false) {
        if (NullChecks.isShowing(returnProgressDialog)) {
            return
        }
        taskQueue.cancelPending(returnProgressToken)
        taskQueue.postAction({ createReturnProgress(isChat, onCancelListener) }, returnProgressToken, isForced)
    }

    fun dismissReturnProgress() {
        taskQueue.cancelPending(returnProgressToken)
        returnProgressDialog?.dismiss()
    }

    /**
     * Because the message has a default and comes first, callers who keep the default pass
     * onPositive by name or as a trailing lambda.
     */
    fun showClearConfirm(@StringRes msgResId: Int = R.string.vkim_msg_header_clear_submit_desc, onPositive: (() -> (Unit))?) {
        if (NullChecks.isShowing(clearConfirmDialog)) {
            return
        }
        clearConfirmDialog = PopupDialogs.createSubmitDialog(
                context,
                messageRes = msgResId,
                positiveRes = R.string.vkim_yes,
                negativeRes = R.string.vkim_no,
                onPositive = { onPositive?.invoke() },
                onDismiss = { clearConfirmDialog = null }
        )
        clearConfirmDialog!!.show()
    }

    fun showClearProgress(onCancelListener: (() -> (Unit))?) {
        if (NullChecks.isShowing(clearProgressDialog)) {
            return
        }
        // Unlike the other progress dialogs, this one is created and shown at once with no token,
        // so dismissClearProgress has nothing to cancel.
        clearProgressDialog = PopupDialogs.createProgressDialog(
                context,
                messageRes = R.string.vkim_msg_header_clear_progress_desc,
                onCancel = onCancelListener,
                onDismiss = { clearProgressDialog = null }
        )
        clearProgressDialog!!.show()
    }

    fun dismissClearProgress() {
        clearProgressDialog?.dismiss()
    }

    /**
     * Progress dialogs go through their own dismiss methods so pending queued shows are cancelled
     * too. Pickers and confirmations are never queued and only need dismiss.
     */
    fun dismissAll() {
        avatarDialog?.dismiss()
        removeAvatarDialog?.dismiss()
        dismissAvatarProgress()
        dismissTitleProgress()

        dndDialog?.dismiss()

        dismissInviteProgress()
        dismissKickProgress()
        leaveConfirmDialog?.dismiss()
        dismissLeaveProgress()
        dismissReturnProgress()

        clearConfirmDialog?.dismiss()
        dismissClearProgress()
    }

    /**
     * This follows the pattern of the other queued progress dialogs, under titleProgressToken.
     */
    fun queueTitleProgress(onCancelListener: (() -> (Unit))?, force: Boolean = false) {
        if (NullChecks.isShowing(titleProgressDialog)) {
            return
        }
        taskQueue.cancelPending(titleProgressToken)
        taskQueue.postAction({ createTitleProgress(onCancelListener) }, titleProgressToken, force)
    }

    /**
     * Runs from the task queue. It assigns the field before show so later guards in
     * queueTitleProgress see the dialog.
     */
    private fun createTitleProgress(onCancelListener: (() -> (Unit))?) {
        titleProgressDialog = PopupDialogs.createProgressDialog(
                context,
                messageRes = R.string.vkim_popup_title_change_progress_desc,
                onCancel = onCancelListener,
                onDismiss = { titleProgressDialog = null }
        )
        titleProgressDialog!!.show()
    }

    private fun createInviteProgress(@StringRes msgResId: Int, onCancelListener: (() -> (Unit))?) {
        // Wrapping the listener gives a non-null cancel callback even when onCancelListener is
        // null, unlike the title and avatar dialogs, which pass it through as is.
        inviteProgressDialog = PopupDialogs.createProgressDialog(
                context,
                messageRes = msgResId,
                onCancel = { onCancelListener?.invoke() },
                onDismiss = { inviteProgressDialog = null }
        )
        inviteProgressDialog!!.show()
    }

    private fun createKickProgress(@StringRes msgResId: Int, onCancelListener: (() -> (Unit))?) {
        kickProgressDialog = PopupDialogs.createProgressDialog(
                context,
                messageRes = msgResId,
                onCancel = { onCancelListener?.invoke() },
                onDismiss = { kickProgressDialog = null }
        )
        kickProgressDialog!!.show()
    }

    /**
     * Runs from the queued action; chat and channel get different progress text.
     */
    private fun createLeaveProgress(isChat: Boolean, onCancelListener: (() -> (Unit))?) {
        val msgResId = when (isChat) {
            true -> R.string.vkim_msg_header_leave_chat_progress_desc
            false -> R.string.vkim_msg_header_leave_channel_progress_desc
        }
        leaveProgressDialog = PopupDialogs.createProgressDialog(
                context,
                messageRes = msgResId,
                onCancel = { onCancelListener?.invoke() },
                onDismiss = { leaveProgressDialog = null }
        )
        leaveProgressDialog!!.show()
    }

    /**
     * Same as createLeaveProgress, with return-to-chat or return-to-channel text.
     */
    private fun createReturnProgress(isChat: Boolean, onCancelListener: (() -> (Unit))?) {
        val msgResId = when (isChat) {
            true -> R.string.vkim_msg_header_return_to_chat_progress_desc
            false -> R.string.vkim_msg_header_return_to_channel_progress_desc
        }
        returnProgressDialog = PopupDialogs.createProgressDialog(
                context,
                messageRes = msgResId,
                onCancel = { onCancelListener?.invoke() },
                onDismiss = { returnProgressDialog = null }
        )
        returnProgressDialog!!.show()
    }

    /**
     * Runs from the Runnable posted by showAvatarProgress, which has already chosen msgResId from
     * the action.
     */
    private fun createAvatarProgress(@StringRes msgResId: Int, onCancelListener: (() -> (Unit))?) {
        avatarProgressDialog = PopupDialogs.createProgressDialog(
                context,
                messageRes = msgResId,
                onCancel = onCancelListener,
                onDismiss = { avatarProgressDialog = null }
        )
        avatarProgressDialog!!.show()
    }
}
