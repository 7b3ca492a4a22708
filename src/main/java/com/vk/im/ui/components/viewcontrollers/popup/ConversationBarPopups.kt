/*
 * Shows two separate progress dialogs for the conversation bar, one for a hide action and one for
 * a callback action. Each enqueue call hands the host a runnable under its own token, and that
 * runnable builds the dialog, shows it and stores it in the matching field. The dialog's dismiss
 * hook clears the field again, and cancelling the dialog runs the caller's callback. Each dismiss
 * method cancels that action's pending runnable before closing the dialog.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.Dialog
import android.content.Context
import android.support.annotation.UiThread
import com.vk.core.extensions.NullChecks
import com.vk.im.ui.ResourceIds

/**
 * Диалоги шапки диалога
 */
@UiThread
class ConversationBarPopups(
        private val context: Context,
        private val host: DelayedActionHandler
) {

    private companion object {
        /**
         * Fresh identity objects used only as tokens, so cancelling one action's runnable never
         * touches the other's.
         */
        private val hideKey = Any()
        private val callbackKey = Any()
    }

    private var hideDialog: Dialog? = null
    private var callbackDialog: Dialog? = null

    fun enqueueHide(callback: () -> Unit, isCurrentlyHidden: Boolean = false) {
        // Only a dialog that is already shown blocks a new request. A request whose runnable has
        // not run yet passes this check, so the same token is cancelled before posting again.
        if ((hideDialog != null)) return

        host.cancelPending(hideKey)
        host.postRunnable(
                runnable = Runnable { showHideProgress(callback) },
                token = hideKey,
                delayed = true
        )
    }

    fun dismissHide() {
        // Cancelling first keeps a runnable that has not run yet from opening the dialog after
        // this call.
        host.cancelPending(hideKey)
        hideDialog?.dismiss()
    }


    fun enqueueCallback(callback: () -> Unit, isCurrentlyHidden: Boolean = false) {
        if ((callbackDialog != null)) return

        host.cancelPending(callbackKey)
        host.postRunnable(
                runnable = Runnable { showCallbackProgress(callback) },
                token = callbackKey,
                delayed = true
        )
    }

    fun dismissCallback() {
        host.cancelPending(callbackKey)
        callbackDialog?.dismiss()
    }

    fun dismissAll() {
        dismissHide()
        dismissCallback()
    }

    private fun showHideProgress(callback: () -> Unit) {
        val dialog = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = ResourceIds.StringRes.vkim_popup_cnv_bar_hide_progress_desc,
                onCancel = callback,
                onDismiss = { hideDialog = null }
        )

        dialog.show()
        // The field is set only after show(), and the onDismiss lambda resets it, so the next
        // enqueueHide is not blocked.
        this.hideDialog = dialog
    }

    private fun showCallbackProgress(callback: () -> Unit) {
        val dialog = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = ResourceIds.StringRes.vkim_popup_cnv_bar_cb_progress_desc,
                onCancel = callback,
                onDismiss = { callbackDialog = null }
        )

        dialog.show()
        this.callbackDialog = dialog
    }

}
