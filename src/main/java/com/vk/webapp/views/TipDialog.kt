/*
 * Shows a bottom sheet whose content is a padded, horizontally centred column: an icon, a 20sp
 * title and a centred subtitle. Its values travel through the fragment arguments filled by create,
 * and createView reads them back under the same three keys.
 */
package com.vk.webapp.views

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.common.view.tips.TipBottomSheet
import sova.x.R

/**
 * A mini app asks for a permission: an icon, a title and a text, with allow and cancel buttons.
 */
class TipDialog : TipBottomSheet() {

    override fun getActionText(): String = getString(R.string.vk_apps_allow)

    override fun showDismissButton() = true

    override fun createView(inflater: LayoutInflater, group: ViewGroup): View {
        // Without arguments, as when built by the bare constructor, an empty Bundle is used, so
        // getInt yields 0 and getString yields null.
        val args = arguments ?: Bundle()
        val context = inflater.context
        // Converts 16dp to pixels; at density 2.0 this gives 32 pixels on every side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            addView(ImageView(context).apply { setImageResource(args.getInt(KEY_ICON)) })
            addView(TextView(context).apply {
                text = args.getString(KEY_TITLE)
                textSize = 20f
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = args.getString(KEY_SUBTITLE)
                gravity = Gravity.CENTER
            })
        }
    }

    companion object {
        private const val KEY_ICON = "icon"
        private const val KEY_TITLE = "title"
        private const val KEY_SUBTITLE = "subtitle"

        /**
         * Lets Java callers write TipDialog.create(...) without going through the companion.
         */
        @JvmStatic
        fun create(icon: Int, title: String, subtitle: String): TipDialog {
            val dialog = TipDialog()
            // Arguments are stored rather than fields, so the values are still there when the
            // fragment is recreated and createView runs again.
            dialog.arguments = Bundle().apply {
                putInt(KEY_ICON, icon)
                putString(KEY_TITLE, title)
                putString(KEY_SUBTITLE, subtitle)
            }
            return dialog
        }
    }
}
