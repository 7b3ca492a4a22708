/*
 * Single bottom-sheet button that inflates its text layout into itself over a fixed background
 * drawable; callers set it up only through bind, which can also hide it.
 */
package com.vk.common.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import sova.x.R

class BottomSheetButton : FrameLayout {
    private val buttonText: TextView

    constructor(context: Context) : this(context, null)

    private constructor(context: Context, attrs: AttributeSet?) : this(context, null, 0) {}

    /**
     * Inflating with attachToRoot true puts the layout's children inside this FrameLayout, so
     * findViewById on this view finds the text.
     */
    private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, 0) {
        background = ContextCompat.getDrawable(context, R.drawable.picker_btn_blue)
        LayoutInflater.from(context).inflate(R.layout.dialog_bottom_sheet_button, this, true)
        buttonText = findViewById<View>(R.id.bottom_button_text) as TextView
    }

    fun bind(text: String?, clickListener: View.OnClickListener) {
        setOnClickListener(clickListener)
        // Empty text hides the button entirely, but null text does not: the button is shown with
        // no text.
        if (text != null && text.isEmpty()) {
            visibility = View.GONE
            return
        }
        buttonText.text = text
        visibility = View.VISIBLE
    }
}
