/*
 * Paired positive and negative actions for a bottom sheet, inflated into this FrameLayout from one
 * layout. Callers set each button's click listener and string-resource title separately. Nothing
 * here shows or hides a button, so both stay as the layout defines them.
 */
package com.vk.common.view

import android.content.Context
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import sova.x.R

class BottomSheetButtons : FrameLayout {
    private val positiveButton: TextView
    private val negativeButton: TextView

    constructor(context: Context) : this(context, null)

    private constructor(context: Context, attrs: AttributeSet?) : this(context, null, 0) {}

    private constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, 0) {
        LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_buttons, this, true)
        // The view sets its own params to full parent width and content height; a parent that adds
        // it with other params replaces these.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        positiveButton = findViewById<View>(R.id.positive_button) as TextView
        negativeButton = findViewById<View>(R.id.negative_button) as TextView
    }

    fun setPositiveClickListener(listener: View.OnClickListener) {
        positiveButton.setOnClickListener(listener)
    }

    fun setNegativeClickListener(listener: View.OnClickListener) {
        negativeButton.setOnClickListener(listener)
    }

    /**
     * Takes a string resource id, not text.
     */
    fun setPositiveButtonTitle(@StringRes title: Int) {
        positiveButton.setText(title)
    }

    fun setNegativeButtonTitle(@StringRes title: Int) {
        negativeButton.setText(title)
    }
}
