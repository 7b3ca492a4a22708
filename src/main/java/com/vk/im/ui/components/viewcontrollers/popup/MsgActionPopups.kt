/*
 * Builds and tracks the dialogs for message actions: delete and spam confirmations, delete and
 * spam progress dialogs, and a list of the available actions. Each dialog has its own nullable
 * field. The field is set after show() and cleared by that dialog's dismiss listener, so a
 * non-null field means the dialog is open. Four of the show methods return early while their
 * dialog is open, but showDeleteConfirm closes the old one and builds a new one. dismissAll closes
 * whichever of the five dialogs are open.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.Dialog
import android.content.Context
import android.support.annotation.StringRes
import android.support.annotation.UiThread
import android.support.v7.app.AlertDialog
import com.vk.core.extensions.CollectionExtensions
import com.vk.core.extensions.NullChecks
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.common.MsgAction

/**
 * Диалоги действий сообщений
 */
@UiThread
class MsgActionPopups(
        private val context: Context,
        private val host: DelayedActionHandler
) {
    private companion object {
        data class ActionRes(
                @StringRes val labelResId: Int
        )

        /**
         * The insertion order of this linked map sets the order in which showActionList lists the
         * actions, whatever order the caller passes.
         */
        private val actionLabels = linkedMapOf(
                MsgAction.RETRY to ActionRes(ResourceIds.StringRes.vkim_msg_action_retry),
                MsgAction.REPLY to ActionRes(ResourceIds.StringRes.vkim_msg_action_reply),
                MsgAction.FORWARD to ActionRes(ResourceIds.StringRes.vkim_msg_action_forward),
                MsgAction.PIN to ActionRes(ResourceIds.StringRes.vkim_msg_action_pin),
                MsgAction.UNPIN to ActionRes(ResourceIds.StringRes.vkim_msg_action_unpin),
                MsgAction.COPY to ActionRes(ResourceIds.StringRes.vkim_msg_action_copy),
                MsgAction.EDIT to ActionRes(ResourceIds.StringRes.vkim_msg_action_edit),
                MsgAction.DELETE to ActionRes(ResourceIds.StringRes.vkim_msg_action_delete),
                MsgAction.SPAM to ActionRes(ResourceIds.StringRes.vkim_msg_action_spam)
        )
    }


    private var deleteSubmitDialog: Dialog? = null
    private var deleteProgressDialog: Dialog? = null
    private var spamSubmitDialog: Dialog? = null
    private var spamProgressDialog: Dialog? = null
    private var actionListDialog: Dialog? = null

    fun showDeleteConfirm(
            msgCount: Int,
            isAdminMode: Boolean,
            forAllChecked: Boolean,
            onConfirm: ((forAll: Boolean) -> Unit)? = null
    ) {
        // Unlike the other show methods, an open confirm is closed rather than kept, and the new
        // dialog reflects the current arguments.
        dismissDeleteConfirm()

        // Admin mode takes precedence over the count. For example, isAdminMode true with msgCount
        // 3 gives the question_many title, and isAdminMode false with msgCount 1 gives
        // default_single.
        val titleRes = when {
            isAdminMode && msgCount == 1 -> ResourceIds.StringRes.vkim_popup_msg_delete_submit_title_question_single
            isAdminMode -> ResourceIds.StringRes.vkim_popup_msg_delete_submit_title_question_many
            msgCount == 1 -> ResourceIds.StringRes.vkim_popup_msg_delete_submit_title_default_single
            else -> ResourceIds.StringRes.vkim_popup_msg_delete_submit_title_default_many
        }
        val checkboxes = arrayOf<CharSequence>(context.getString(ResourceIds.StringRes.vkim_popup_msg_delete_submit_checkbox_for_all))
        val checked = booleanArrayOf(forAllChecked)
        // Outside admin mode forAll starts false whatever forAllChecked is, and no checkbox can
        // change it, so onConfirm always receives false. In admin mode it starts at forAllChecked
        // and follows the checkbox.
        var forAll = isAdminMode && forAllChecked

        val builder = AlertDialog.Builder(context, ResourceIds.Style.VkIm_Dialog_Submit)
                .setTitle(titleRes)
                .setCancelable(true)
                .setPositiveButton(ResourceIds.StringRes.vkim_popup_msg_delete_submit_yes) { _, _ -> onConfirm?.invoke(forAll) }
                .setNegativeButton(ResourceIds.StringRes.vkim_popup_msg_delete_submit_cancel, null)
                .setOnDismissListener { deleteSubmitDialog = null }

        // Admin mode shows the single "for all" checkbox instead of a message. Otherwise the
        // message is the plural string for msgCount, with msgCount also formatted into it; for
        // example, 5 picks the form for 5 and inserts 5.
        if (isAdminMode) {
            builder.setMultiChoiceItems(checkboxes, checked) { _, _, isChecked ->
                forAll = isChecked
            }
        } else {
            builder.setMessage(context.resources.getQuantityString(
                    ResourceIds.Plurals.vkim_popup_msg_delete_submit_desc,
                    msgCount,
                    msgCount
            ))
        }

        val dialog = builder.create()
        // Tapping outside closes the dialog without calling onConfirm, and the dismiss listener
        // still clears the field.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        this.deleteSubmitDialog = dialog
    }

    private fun dismissDeleteConfirm() {
        deleteSubmitDialog?.dismiss()
    }


    fun showDeleteProgress(callback: () -> Unit) {
        // Repeat calls while the dialog is open are ignored, so the callback from the first call
        // is the one that runs if the user cancels.
        if ((deleteProgressDialog != null)) return

        val dialog = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = ResourceIds.StringRes.vkim_msg_delete_progress_many_desc,
                onCancel = callback,
                onDismiss = { deleteProgressDialog = null }
        )

        dialog.show()
        this.deleteProgressDialog = dialog
    }

    fun dismissDeleteProgress() {
        deleteProgressDialog?.dismiss()
    }


    fun showSpamConfirm(msgCount: Int, onConfirm: (() -> Unit)? = null) {
        // Repeat calls while the dialog is open are ignored, including their msgCount and
        // onConfirm.
        if ((spamSubmitDialog != null)) return

        val msg = context.resources.getQuantityString(ResourceIds.Plurals.vkim_popup_msg_spam_submit_desc, msgCount, msgCount)
        val dialog = AlertDialog.Builder(context, ResourceIds.Style.VkIm_Dialog_Submit)
                .setTitle(ResourceIds.StringRes.vkim_popup_msg_spam_submit_title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(ResourceIds.StringRes.vkim_popup_msg_spam_submit_yes) { _, _ -> onConfirm?.invoke() }
                .setNegativeButton(ResourceIds.StringRes.vkim_popup_msg_spam_submit_cancel, null)
                .setOnDismissListener { spamSubmitDialog = null }
                .create()

        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        this.spamSubmitDialog = dialog
    }


    fun showSpamProgress(callback: () -> Unit) {
        if ((spamProgressDialog != null)) return

        val dialog = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = ResourceIds.StringRes.vkim_msg_header_spam_progress_desc,
                onCancel = callback,
                onDismiss = { spamProgressDialog = null }
        )

        dialog.show()
        this.spamProgressDialog = dialog
    }

    fun dismissSpamProgress() {
        spamProgressDialog?.dismiss()
    }


    fun showActionList(
            actions: List<MsgAction>,
            onSelect: ((action: MsgAction) -> Unit)? = null,
            onDismiss: (() -> Unit)? = null
    ) {
        // Nothing is shown for an empty list, and onDismiss is not called in that case either.
        if ((actionListDialog != null) || actions.isEmpty()) return

        // The filtering works on a copy, so the shared companion map stays complete. The kept
        // entries keep the companion's order; for example, a request for DELETE then REPLY lists
        // REPLY first.
        val actionsMap = LinkedHashMap(actionLabels)
        CollectionExtensions.retainKeys(actionsMap, actions)

        // This filtered list shadows the parameter, and the click handler indexes it. Keys and
        // labels come from the same map, so item i of the dialog maps back to actions[i].
        val actions = actionsMap.keys.toList()
        val labels = actionsMap.values.map { context.getString(it.labelResId) }

        val dialog = PopupDialogs.createListDialog(
                context = context,
                items = labels,
                onItemClick = { index ->
                    val selectedAction = actions[index]
                    if (selectedAction != null) {
                        onSelect?.invoke(selectedAction)
                    }
                },
                onDismiss = {
                    actionListDialog = null
                    onDismiss?.invoke()
                }
        )

        dialog.show()
        this.actionListDialog = dialog
    }


    fun dismissAll() {
        dismissDeleteConfirm()
        dismissDeleteProgress()
        spamSubmitDialog?.dismiss()
        dismissSpamProgress()
        actionListDialog?.dismiss()
    }
}
