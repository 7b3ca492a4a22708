/*
 * Shows and hides the confirm and progress dialogs for pinning and unpinning a message, keeping
 * one dialog of each kind in a field. Confirm dialogs appear at once. Progress dialogs go through
 * the shared DelayedActionHandler under a per-flow key, so a hide that arrives during the delay
 * cancels the pending show and no dialog appears. Each dialog's onDismiss callback clears its own
 * field, and all calls are expected on the UI thread.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.Dialog
import android.content.Context
import android.support.annotation.UiThread
import com.vk.core.extensions.isShown
import com.vk.im.ui.ResourceIds.StringRes2

@UiThread
class PinnedMessagePopups(private val context: Context, private val handler: DelayedActionHandler) {

    private companion object {
        /**
         * These are distinct object identities used as Handler tokens, so cancelling the attach
         * flow leaves the detach flow's pending show in place.
         */
        private val attachKey = Any()
        private val detachKey = Any()
    }

    /**
     * Each field is set right after show() and reset to null from the dialog's onDismiss callback.
     */
    private var attachDialog: Dialog? = null
    private var attachProgressDialog: Dialog? = null
    private var detachDialog: Dialog? = null
    private var detachProgressDialog: Dialog? = null

    // region Attachment details
    fun showAttachDialog(onConfirm: () -> Unit) {
        // Returns early so that a repeated request does not stack a second confirm dialog over the
        // visible one.
        if (attachDialog.isShown()) return

        val dialog = PopupDialogs.createSubmitDialog(
                context = context,

                titleRes = StringRes2.vkim_popup_pinned_msg_attach_submit_title,
                messageRes = StringRes2.vkim_popup_pinned_msg_attach_submit_desc,
                positiveRes = StringRes2.vkim_popup_pinned_msg_attach_submit_yes,
                negativeRes = StringRes2.vkim_popup_pinned_msg_attach_submit_no,
                onPositive = onConfirm,

                onDismiss = { clearAttachDialog() })
        dialog.show()
        attachDialog = dialog
    }

    fun showAttachProgress(onCancelListener: () -> Unit, byActionClick: Boolean) {
        if (attachProgressDialog.isShown()) return

        // Drops any show still waiting under attachKey, so two quick calls produce one progress
        // dialog. With byActionClick true the dialog appears after 60 ms; otherwise it is built
        // synchronously within this call.
        handler.cancelPending(attachKey)
        handler.postAction({ showAttachProgressDialog(onCancelListener) }, attachKey, byActionClick)
    }

    fun hideAttachProgress() {
        // Cancelling first means a progress dialog still inside its 60 ms delay is never shown. A
        // dialog that is already up is dismissed, and its onDismiss clears the field.
        handler.cancelPending(attachKey)
        attachProgressDialog?.dismiss()
    }

    private fun clearAttachDialog() {
        attachDialog = null
    }

    private fun clearAttachProgressDialog() {
        attachProgressDialog = null
    }

    /**
     * Called only from the action posted in showAttachProgress. The caller's listener is passed as
     * the cancel callback, while onDismiss only resets the field.
     */
    private fun showAttachProgressDialog(onCancelListener: () -> Unit) {
        val dialog = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = StringRes2.vkim_popup_pinned_msg_attach_progress_desc,
                onCancel = onCancelListener,
                onDismiss = { clearAttachProgressDialog() })
        dialog.show()
        attachProgressDialog = dialog
    }
    // endregion

    // region Detachment details
    fun showDetachDialog(onConfirm: () -> Unit, onCancel: (() -> Unit)? = null) {
        if (detachDialog.isShown()) return

        // Both the negative button and a cancel go to the same optional onCancel, so the caller
        // gets one signal for "not confirmed". The attach confirm dialog takes no such callback.
        val dialog = PopupDialogs.createSubmitDialog(
                context = context,

                titleRes = StringRes2.vkim_popup_pinned_msg_detach_sumit_title,
                messageRes = StringRes2.vkim_popup_pinned_msg_detach_sumit_desc,
                positiveRes = StringRes2.vkim_popup_pinned_msg_detach_sumit_yes,
                negativeRes = StringRes2.vkim_popup_pinned_msg_detach_sumit_cancel,
                onPositive = onConfirm,
                onNegative = onCancel,
                onCancel = onCancel,

                onDismiss = { clearDetachDialog() })
        dialog.show()
        detachDialog = dialog
    }

    fun hideDetachDialog() {
        detachDialog?.dismiss()
    }

    fun showDetachProgress(onCancelListener: () -> Unit, byActionClick: Boolean) {
        // Follows the same delayed-show flow as showAttachProgress, keyed by detachKey, so it
        // cancels and reposts only the detach progress.
        if (detachProgressDialog.isShown()) return

        handler.cancelPending(detachKey)
        handler.postAction({ showDetachProgressDialog(onCancelListener) }, detachKey, byActionClick)
    }

    fun hideDetachProgress() {
        handler.cancelPending(detachKey)
        detachProgressDialog?.dismiss()
    }

    private fun clearDetachDialog() {
        detachDialog = null
    }

    private fun clearDetachProgressDialog() {
        detachProgressDialog = null
    }

    private fun showDetachProgressDialog(onCancelListener: () -> Unit) {
        val dialog = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = StringRes2.vkim_popup_pinned_msg_detach_progress_desc,
                onCancel = onCancelListener,
                onDismiss = { clearDetachProgressDialog() })
        dialog.show()
        detachProgressDialog = dialog
    }
    // endregion

    fun hideAll() {
        // The attach confirm dialog is dismissed directly. The two progress hides also cancel any
        // delayed show still pending under their keys.
        attachDialog?.dismiss()
        hideAttachProgress()
        hideDetachDialog()
        hideDetachProgress()
    }
}
