/*
 * A counter button that doubles as a cancel button: at zero it shows a white background with the
 * cancel label, and at any other count a blue background with the attach label. Each constructor
 * looks up the title view before setting count to 0, because setCount writes to that view.
 */
package com.vk.newsfeed.posting.attachments.gallery

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.TextView

import com.vk.attachpicker.widget.AttachCounterView

import sova.x.R

class CancelableAttachCounterView : AttachCounterView {
    private val titleTextView: TextView

    constructor(context: Context) : super(context) {
        titleTextView = findViewById(R.id.attach_counter_title_text_view)
        count = 0
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        titleTextView = findViewById(R.id.attach_counter_title_text_view)
        count = 0
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        titleTextView = findViewById(R.id.attach_counter_title_text_view)
        count = 0
    }

    /**
     * super.setCount runs first, then only zero versus non-zero picks the look, so counts 1 and 5
     * look the same.
     */
    override fun setCount(count: Int) {
        super.setCount(count)

        // Apply appearance depending on count
        if (count == 0) {
            setBackgroundResource(R.drawable.picker_btn_white)
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.picker_blue))
            titleTextView.setText(R.string.picker_cancel)
        } else {
            setBackgroundResource(R.drawable.picker_btn_blue)
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
            titleTextView.setText(R.string.picker_attach_button)
        }
    }
}
