/*
 * Base for confirmation-style bottom sheets: subclasses supply the content view and the action
 * label, and this class wraps them in a shared layout with an action button and an optional
 * dismiss button. onCreateDialog builds the whole view once, the show listener expands the sheet,
 * and onResume sizes the window. Button clicks and cancellation are reported to the single
 * Listener set through setListener, which may be null.
 */
package com.vk.common.view.tips

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import sova.x.R

abstract class TipBottomSheet : BottomSheetDialogFragment() {
    abstract fun getActionText(): String
    abstract fun createView(inflater: LayoutInflater, group: ViewGroup): View

    open fun getDismissText(): String = getString(R.string.cancel)

    private var listener: Listener? = null

    override fun getTheme(): Int = R.style.BottomSheetTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener(BottomSheetShowListener)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.bottom_sheet_confirmation, null, false)
        val contentContainer = view.findViewById<FrameLayout>(R.id.content)
        // The subclass view is inflated against the content FrameLayout, so its layout params fit
        // that container.
        contentContainer.addView(createView(inflater, contentContainer))
        val actionButton = view.findViewById<TextView>(R.id.action_button)
        actionButton.text = getActionText()
        val dismissButton = view.findViewById<TextView>(R.id.dismiss_button)
        // showDismissButton defaults to false, so a subclass must override it to get the second
        // button. Otherwise the button and the divider are removed from layout with GONE.
        if (showDismissButton()) {
            dismissButton.text = getDismissText()
            dismissButton.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The listener is notified before dismiss. Dismissing does not go
                            // through onCancel, so a button press never also fires
                            // onDialogCancelled.
                            listener?.onDismissClick()
                            dismiss()
                        }
                    }
            )
        } else {
            dismissButton.visibility = View.GONE
            view.findViewById<View>(R.id.buttons_divider).visibility = View.GONE
        }

        actionButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        listener?.onActionClick()
                        dismiss()
                    }
                }
        )
        dialog.setContentView(view, params)
        return dialog
    }

    open fun showDismissButton() = false

    /**
     * Reached when the dialog is cancelled, for example by back press or a touch outside. The
     * button paths call dismiss instead and do not come here.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        listener?.onDialogCancelled()
    }

    override fun onResume() {
        super.onResume()

        if (activity == null) {
            return
        }

        val windowManager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        // The sheet width is the screen width, capped at the value Dimens.dp(480f) returns.
        val width = if (metrics.widthPixels < me.brasavel.appkit.utils.Dimens.dp(480f)) metrics.widthPixels else me.brasavel.appkit.utils.Dimens.dp(480f)

        // Example: if Dimens.dp(480f) returns 1440, a 1080 px wide screen keeps 1080. If it
        // returns 960, a 2048 px screen gets 960. The height always fills the screen.
        dialog.window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * A single stateless instance is shared by every sheet. On show it makes the sheet container
     * transparent so only the inflated layout is seen, and forces the expanded state so the whole
     * content is visible instead of a peeking part.
     */
    private object BottomSheetShowListener : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface?) {
            val castedDialog = dialog as BottomSheetDialog

            val bottomSheet = castedDialog.findViewById<FrameLayout>(android.support.design.R.id.design_bottom_sheet)

            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(android.R.color.transparent)
            }
            BottomSheetBehavior.from<FrameLayout?>(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Callbacks for the three ways the sheet closes: action button, dismiss button and
     * cancellation.
     */
    interface Listener {
        fun onActionClick()
        fun onDismissClick()
        fun onDialogCancelled()
    }
}
