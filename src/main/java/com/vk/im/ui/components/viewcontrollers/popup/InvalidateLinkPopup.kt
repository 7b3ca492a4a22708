/*
 * Shows at most one confirmation dialog for invalidating a link, built by
 * PopupDialogs.createSubmitDialog. The positive button runs the listener passed to showConfirm.
 * The dismiss hook first clears the stored dialog and then runs the block set through
 * setOnDismiss.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.Dialog
import android.content.Context
import android.support.annotation.UiThread
import com.vk.core.extensions.NullChecks
import com.vk.im.ui.ResourceIds

/**
 * Диалог подтверждения сброса ссылки
 */
@UiThread
class InvalidateLinkPopup(
        private val context: Context,
        private val listener: DelayedActionHandler
) {

    private var dialog: Dialog? = null

    /** Runs each time a confirm dialog closes, whichever button closed it. */
    private var onDismiss: (() -> Unit)? = null

    /**
     * Replaces any earlier block. It is read only when a dialog closes, so it can also be set
     * after showConfirm.
     */
    fun setOnDismiss(block: () -> Unit) {
        onDismiss = block
    }

    fun showConfirm(onPositiveClickListener: (() -> Unit)? = null) {
        // A second call while the dialog is open is ignored, together with its new listener.
        if ((dialog != null)) return

        val dialog = PopupDialogs.createSubmitDialog(
                context = context,
                titleRes = ResourceIds.StringRes.vkim_dialogs_list_confirm_title,
                messageRes = ResourceIds.StringRes.vkim_chat_make_link_invalidate_confrm,
                positiveRes = ResourceIds.StringRes.vkim_chat_make_link_invalidate_confirm_ok,
                negativeRes = ResourceIds.StringRes.vkim_cancel,
                onPositive = { onPositiveClickListener?.invoke() },
                onDismiss = { this.dialog = null; onDismiss?.invoke() }
        )

        dialog.show()
        this.dialog = dialog
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
