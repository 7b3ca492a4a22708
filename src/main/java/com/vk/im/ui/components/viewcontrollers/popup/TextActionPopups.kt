/*
 * Shows the action-choice list dialogs for a tapped link, e-mail, hashtag, phone number or number
 * run in a message. Each show method follows the same pattern: it returns if that kind's dialog is
 * already shown, then builds a list dialog titled with the tapped text. The clicked row index is
 * mapped to a callback that receives that same text, and the dialog is shown and kept in a field.
 * onDismiss clears the field before notifying the caller, and hideAll dismisses whatever dialogs
 * are held.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.Dialog
import android.content.Context
import android.support.annotation.UiThread
import com.vk.core.extensions.isShown
import com.vk.im.ui.ResourceIds.StringRes2

@UiThread
class TextActionPopups(private val context: Context, private val handler: DelayedActionHandler) {

    /**
     * Each kind has its own slot, and the guards check only their own kind, so a link dialog and a
     * phone dialog can be open at once.
     */
    private var linkDialog: Dialog? = null
    private var emailDialog: Dialog? = null
    private var hashtagDialog: Dialog? = null
    private var phoneDialog: Dialog? = null
    private var numbersDialog: Dialog? = null

    // region LINK details
    fun showLinkDialog(s: String,
                       onOpenListener: ((String) -> Unit)?,
                       onCopyToClipboardListener: ((String) -> Unit)?,
                       dismissListener: (() -> Unit)?) {
        // This guard blocks only a second link dialog; dialogs of other kinds are not checked
        // here.
        if (linkDialog.isShown()) return

        // Row order in items must match the indices in onItemClick: row 0 opens and row 1 copies.
        // The field is cleared before the optional dismissListener runs, so it already reads null
        // inside that listener.
        val dialog = PopupDialogs.createListDialog(
                context = context,
                title = s,
                items = listOf(
                        context.getString(StringRes2.vkim_msg_list_link_option_open),
                        context.getString(StringRes2.vkim_msg_list_link_option_copy)),
                onItemClick = { which ->
                    when (which) {
                        // The listeners are nullable. A null one leaves its row listed but does
                        // nothing when tapped, and any index other than 0 or 1 matches no branch.
                        0 -> onOpenListener?.invoke(s)
                        1 -> onCopyToClipboardListener?.invoke(s)
                    }
                },

                onDismiss = {
                    clearLinkDialog()
                    dismissListener?.invoke()
                }
        )

        dialog.show()
        linkDialog = dialog
    }

    private fun clearLinkDialog() {
        linkDialog = null
    }
    // endregion

    // region EMAIL details
    fun showEmailDialog(s: String,
                        onWriteListener: ((String) -> Unit)?,
                        onCopyToClipboardListener: ((String) -> Unit)?,
                        dismissListener: () -> Unit) {
        // Unlike showLinkDialog, dismissListener is required here and is invoked without a null
        // check. Row 0 is write and row 1 is copy, and both receive the address text unchanged.
        if (emailDialog.isShown()) return

        val dialog = PopupDialogs.createListDialog(
                context = context,
                title = s,
                items = listOf(
                        context.getString(StringRes2.vkim_msg_list_link_option_write),
                        context.getString(StringRes2.vkim_msg_list_link_option_copy)),
                onItemClick = { which ->
                    when (which) {
                        0 -> onWriteListener?.invoke(s)
                        1 -> onCopyToClipboardListener?.invoke(s)
                    }
                },

                onDismiss = {
                    clearEmailDialog()
                    dismissListener.invoke()
                }
        )

        dialog.show()
        emailDialog = dialog
    }

    private fun clearEmailDialog() {
        emailDialog = null
    }

    // endregion

    // region HASHTAG  details
    fun showHashtagDialog(s: String,
                          onOpenListener: ((String) -> Unit)?,
                          onCopyToClipboardListener: ((String) -> Unit)?,
                          dismissListener: () -> Unit) {
        // Uses the same rows as the link dialog, with 0 opening and 1 copying the hashtag text
        // passed in as s.
        if (hashtagDialog.isShown()) return

        val dialog = PopupDialogs.createListDialog(
                context = context,
                title = s,
                items = listOf(
                        context.getString(StringRes2.vkim_msg_list_link_option_open),
                        context.getString(StringRes2.vkim_msg_list_link_option_copy)),
                onItemClick = { which ->
                    when (which) {
                        0 -> onOpenListener?.invoke(s)
                        1 -> onCopyToClipboardListener?.invoke(s)
                    }
                },

                onDismiss = {
                    clearHashtagDialog()
                    dismissListener.invoke()
                }
        )

        dialog.show()
        hashtagDialog = dialog
    }

    private fun clearHashtagDialog() {
        hashtagDialog = null
    }
    // endregion

    // region PHONE details
    fun showPhoneDialog(s: String,
                        onCallListener: ((String) -> Unit)?,
                        onCopyToClipboardListener: ((String) -> Unit)?,
                        dismissListener: () -> Unit) {
        // Row 0 passes the title text to onCallListener exactly as given, so any formatting of the
        // number is left to the caller.
        if (phoneDialog.isShown()) return

        val dialog = PopupDialogs.createListDialog(
                context = context,
                title = s,
                items = listOf(
                        context.getString(StringRes2.vkim_msg_list_link_option_call),
                        context.getString(StringRes2.vkim_msg_list_link_option_copy)),
                onItemClick = { which ->
                    when (which) {
                        0 -> onCallListener?.invoke(s)
                        1 -> onCopyToClipboardListener?.invoke(s)
                    }
                },

                onDismiss = {
                    clearPhoneDialog()
                    dismissListener.invoke()
                }
        )

        dialog.show()
        phoneDialog = dialog
    }

    private fun clearPhoneDialog() {
        phoneDialog = null
    }
    // endregion

    // region Numbers details
    fun showNumbersDialog(s: String,
                          onCopyToClipboardListener: ((String) -> Unit)?,
                          dismissListener: () -> Unit) {
        // There is a single copy row, so 0 is the only index handled; if onCopyToClipboardListener
        // is null, tapping the row does nothing.
        if (numbersDialog.isShown()) return

        val dialog = PopupDialogs.createListDialog(
                context = context,
                title = s,
                items = listOf(context.getString(StringRes2.vkim_msg_list_link_option_copy)),
                onItemClick = { which ->
                    when (which) {
                        0 -> onCopyToClipboardListener?.invoke(s)
                    }
                },

                onDismiss = {
                    clearNumbersDialog()
                    dismissListener.invoke()
                }
        )

        dialog.show()
        numbersDialog = dialog
    }

    private fun clearNumbersDialog() {
        numbersDialog = null
    }
    // endregion

    fun hideAll() {
        // Dismisses every held dialog, skipping null fields through the safe calls. Fields are
        // reset only by each dialog's onDismiss callback, not here.
        linkDialog?.dismiss()
        emailDialog?.dismiss()
        hashtagDialog?.dismiss()
        phoneDialog?.dismiss()
        numbersDialog?.dismiss()
    }
}
