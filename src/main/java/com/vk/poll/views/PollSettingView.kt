/*
 * Shows a horizontal row made of a check box and a label whose text comes from the first
 * PollSettingView styled attribute. A tap anywhere on the row toggles the check box.
 * setEnabledState turns that tap handling off or on together with the enabled state of the row and
 * its children.
 */
package com.vk.poll.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import sova.x.R

class PollSettingView : LinearLayout {
    private val checkBox: CheckBox
    private val label: TextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        setBackgroundResource(R.drawable.highlight)

        LayoutInflater.from(context).inflate(R.layout.poll_setting_item_view, this)
        checkBox = findViewById(R.id.poll_option_checkbox)
        label = findViewById(R.id.poll_option_tv)
        setOnClickListener {
            checkBox.isChecked = !checkBox.isChecked
        }

        attrs?.let {
            val a = context.theme.obtainStyledAttributes(it, R.styleable.PollSettingView, 0, 0)

            try {
                label.text = a.getString(0)
            }  finally {
                // The TypedArray is recycled after reading, even when reading throws.
                a.recycle()
            }
        }
    }

    constructor(context: Context) : this(context, null)

    var isChecked: Boolean
        get() = checkBox.isChecked
        set(value) {
            checkBox.isChecked = value
        }

    fun setOnCheckedChangeListener(listener: (Boolean) -> Unit) {
        // The listener fires on every checked-state change, including changes made through
        // isChecked and through row taps.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            listener(isChecked)
        }
    }

    // Enables or disables the setting according to the state passed
    fun setEnabledState(state: Boolean) {
        checkBox.isEnabled = state
        isEnabled = state
        label.isEnabled = state
        if (state) {
            // Restores the same toggle listener that the constructor installs.
            setOnClickListener {
                checkBox.isChecked = !checkBox.isChecked
            }
        } else {
            setOnClickListener(null)
        }
    }
}
