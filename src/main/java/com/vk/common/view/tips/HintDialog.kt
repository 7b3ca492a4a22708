/*
 * Builds a bottom-sheet tip whose body is a vertical stack, created in code, of an optional image,
 * title, description and secondary link. newInstance puts the primary action's key and the
 * optional content into the argument Bundle. It also attaches a listener that runs the primary
 * action, and stores the secondary hint in a plain field. createView reads the Bundle back and
 * leaves out any element whose argument is absent, zero or empty. The dialog closes on any
 * configuration change and switches its window to immersive fullscreen each time it resumes.
 */
package com.vk.common.view.tips

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.attachpicker.util.PickerFonts
import com.vk.core.util.Dismissible
import com.vk.extensions.DensityUtils
import com.vk.hints.HintsManager
import sova.x.R

class HintDialog : TipBottomSheet(), Dismissible {

    override fun createView(inflater: LayoutInflater, vg: ViewGroup): View {
        val ctx = inflater.context
        val res = ctx.resources

        val imageSize = DensityUtils.dpToPx(res, 56f)
        val smallMargin = DensityUtils.dpToPx(res, 4f)

        val box = LinearLayout(ctx)
        box.orientation = LinearLayout.VERTICAL
        box.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        box.gravity = Gravity.CENTER_HORIZONTAL

        // A missing image resource reads as 0, which skips the image. getInt also returns 0 for a
        // missing tint, so imageTint is null only when there are no arguments at all.
        val imageRes = arguments?.getInt(ARG_IMAGE_RES) ?: 0
        val imageTint = arguments?.getInt(ARG_IMAGE_TINT)
        val title = arguments?.getString(ARG_TITLE)
        val description = arguments?.getString(ARG_DESCRIPTION)
        if(imageRes != 0) {
            val imageView = ImageView(ctx)
            imageView.setImageResource(imageRes)
            if(imageTint != null) imageView.setColorFilter(imageTint)
            // The image is a 56dp square with 8dp of space above and below.
            val lp = LinearLayout.LayoutParams(imageSize, imageSize)
            lp.bottomMargin = DensityUtils.dpToPx(res, 8f)
            lp.topMargin = DensityUtils.dpToPx(res, 8f)
            box.addView(imageView, lp)
        }
        // The title is 20sp medium weight, centered, with 4dp vertical margins. A null or empty
        // title is skipped.
        if(title != null && title.isNotEmpty()) {
            val textView = TextView(ctx)
            textView.text = title
            textView.textSize = 20f
            textView.gravity = Gravity.CENTER_HORIZONTAL
            textView.typeface = PickerFonts.getMedium()
            textView.setTextColor(res.getColor(R.color.muted_black))
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.bottomMargin = smallMargin
            lp.topMargin = smallMargin
            box.addView(textView, lp)
        }
        if(description != null && description.isNotEmpty()) {
            val textView = TextView(ctx)
            textView.text = description
            textView.textSize = 14f
            textView.gravity = Gravity.CENTER_HORIZONTAL
            // Adds 2dp of extra space between lines; the multiplier of 1 keeps normal line height.
            textView.setLineSpacing(DensityUtils.dpToPx(res, 2f).toFloat(), 1f)
            textView.setTextColor(res.getColor(R.color.subhead_gray))
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.bottomMargin = smallMargin
            lp.topMargin = smallMargin
            box.addView(textView, lp)
        }

        // The secondary hint appears as a blue text link labelled with the hint's key. Its width
        // wraps content, so the box's horizontal gravity centers it, and its minimum height is
        // 30dp.
        if(hint != null) {
            val textView = TextView(ctx)
            textView.text = hint!!.key
            textView.textSize = 14f
            textView.gravity = Gravity.CENTER
            textView.typeface = PickerFonts.getMedium()
            textView.setTextColor(res.getColor(R.color.header_blue))
            textView.minimumHeight = DensityUtils.dpToPx(res, 30f)
            val padding = DensityUtils.dpToPx(res, 16f)
            textView.setPadding(padding, 0, DensityUtils.dpToPx(res, 16f), 0)
            // The lambda reads the hint field at click time, not the value it held when the view
            // was built.
            textView.setOnClickListener{ hint!!.execute() }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            box.addView(textView, lp)
        }

        return box
    }

    /**
     * Any configuration change, such as a rotation, closes the tip instead of rebuilding it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismiss()
    }

    /**
     * Requests a stable fullscreen layout with the status bar hidden, and IMMERSIVE keeps the bars
     * hidden until the user swipes from an edge. A missing window makes window!! throw; the catch
     * absorbs that, and resume goes on.
     */
    override fun onResume() {
        super.onResume()
        try {
            val dialog = dialog
            val window = dialog.window
            val decorView = window!!.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        } catch (ex: Exception) { }
    }

    /**
     * Returns empty text when there are no arguments or no stored action title.
     */
    override fun getActionText(): String = arguments?.getString(ARG_ACTION_TITLE) ?: ""

    /**
     * Only newInstance sets this field. When it is null, createView adds no link.
     */
    private var hint: HintsManager.HintAction? = null

    companion object {

        private const val ARG_IMAGE_RES = "arg_image_res"
        private const val ARG_IMAGE_TINT = "arg_image_tint"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_DESCRIPTION = "arg_description"
        private const val ARG_ACTION_TITLE = "arg_action_title"

        /**
         * The primary action supplies both the action label and the click handler, while the
         * dismiss and cancel callbacks do nothing. Null optional values stay out of the Bundle, so
         * createView sees them as absent.
         */
        fun newInstance(action: HintsManager.HintAction,
                        imageRes: Int?, imageTint: Int?, title: String?, description: String?,
                        hint: HintsManager.HintAction?): HintDialog {
            val args = Bundle()
            args.putString(ARG_ACTION_TITLE, action.key)
            if(imageRes != null) args.putInt(ARG_IMAGE_RES, imageRes)
            if(imageTint != null) args.putInt(ARG_IMAGE_TINT, imageTint)
            if(title != null) args.putString(ARG_TITLE, title)
            if(description != null) args.putString(ARG_DESCRIPTION, description)
            val d = HintDialog()
            d.arguments = args
            d.setListener(object : Listener{
                override fun onActionClick() = action.execute()
                override fun onDismissClick() {}
                override fun onDialogCancelled() {}
            })
            d.hint = hint
            return d
        }
    }
}
