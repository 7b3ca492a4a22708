/*
 * Builds Android dialogs that are ready to show: an indeterminate progress dialog, a dialog with
 * positive and negative buttons, and a list dialog. Each factory takes its text either as a string
 * resource id or as a literal string, and a nonzero id takes precedence. Each optional callback is
 * forwarded into the matching dialog listener, and a null callback does nothing. The dialogs are
 * returned without being shown, so the caller decides when to call show().
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.ArrayAdapter
import com.vk.im.ui.ResourceIds

/**
 * Набор фабрик базовых встроенных диалогов для отображений пользователю.
 */
object PopupDialogs {

    /** Создает диалог типа [ResourceIds.StyleIds.VkIm_Dialog_Progress]. */
    @JvmStatic
    fun createProgressDialog(
        context: Context,
        titleRes: Int = 0,
        title: CharSequence = "",
        messageRes: Int = 0,
        message: CharSequence = "",
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ): ProgressDialog {
        // With titleRes = 0 and title = "Wait", the title is "Wait"; any nonzero titleRes ignores
        // title.
        val titleResolved = (if (titleRes != 0) context.getString(titleRes) else title)
        val messageResolved = (if (messageRes != 0) context.getString(messageRes) else message)

        val dialog = ProgressDialog(context, ResourceIds.StyleIds.VkIm_Dialog_Progress)
        dialog.setTitle(titleResolved)
        dialog.setMessage(messageResolved)
        dialog.isIndeterminate = true
        // Back cancels the dialog only when onCancel was given; without it, the dialog closes only
        // through dismiss().
        dialog.setCancelable(onCancel != null)
        // Touching outside never cancels this dialog, even when it is cancelable.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { onCancel?.invoke() }
        // This runs on every close, including one that follows a cancel, so onDismiss can fire
        // together with onCancel.
        dialog.setOnDismissListener { onDismiss?.invoke() }
        return dialog
    }

    /** Создает диалог типа [ResourceIds.StyleIds.VkIm_Dialog_Submit]. */
    @JvmStatic
    fun createSubmitDialog(
        context: Context,
        titleRes: Int = 0,
        title: String = "",
        messageRes: Int = 0,
        message: String = "",
        positiveRes: Int = 0,
        positive: String = "",
        negativeRes: Int = 0,
        negative: String = "",
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ): AlertDialog {
        val titleResolved = if (titleRes != 0) context.getString(titleRes) else title
        val messageResolved = if (messageRes != 0) context.getString(messageRes) else message
        val positiveResolved = if (positiveRes != 0) context.getString(positiveRes) else positive
        val negativeResolved = if (negativeRes != 0) context.getString(negativeRes) else negative

        // Both button listeners ignore the dialog and button arguments, and AlertDialog closes
        // itself after a button tap, so onDismiss follows onPositive or onNegative.
        val dialog = AlertDialog.Builder(context, ResourceIds.StyleIds.VkIm_Dialog_Submit)
                .setTitle(titleResolved)
                .setMessage(messageResolved)
                .setCancelable(true)
                .setPositiveButton(positiveResolved, { _, _ -> onPositive?.invoke() })
                .setNegativeButton(negativeResolved, { _, _ -> onNegative?.invoke() })
                .setOnCancelListener { onCancel?.invoke() }
                .setOnDismissListener { onDismiss?.invoke() }
                .create()
        // This is set on the built dialog, while the builder covers only back-key cancelling; a
        // touch outside therefore also counts as a cancel and triggers onCancel.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    /** Создает диалог типа [ResourceIds.StyleIds.VkIm_Dialog_Submit]. */
    @JvmStatic
    fun createListDialog(
        context: Context,
        titleRes: Int = 0,
        title: String = "",
        items: List<String> = emptyList(),
        onItemClick: ((index: Int) -> Unit)? = null,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ): AlertDialog {
        val titleResolved = if (titleRes != 0) context.getString(titleRes) else title
        // Each string in items becomes one row in this layout; an empty list gives a dialog with
        // only a title.
        val adapter = ArrayAdapter(context, ResourceIds.LayoutIds.vkim_alert_item_simple, items)
        // which is the position of the tapped row, so 0 means the first entry of items.
        val listener = DialogInterface.OnClickListener { _, which -> onItemClick?.invoke(which) }

        val dialog = AlertDialog.Builder(context, ResourceIds.StyleIds.VkIm_Dialog_Submit)
                .setTitle(titleResolved)
                .setAdapter(adapter, listener)
                .setCancelable(true)
                .setOnCancelListener { onCancel?.invoke() }
                .setOnDismissListener { onDismiss?.invoke() }
                .create()
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }
}
