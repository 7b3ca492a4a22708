package com.vk.common.view.settings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import sova.x.R

/**
 * A settings row: a title and a two-state button (a switch or a check box, from the subclass's
 * layout: @id/tv_title and @id/compound_button). A tap on the row toggles the button.
 */
abstract class BaseSettingsView : FrameLayout {

    private val titleView: TextView
    private val button: CompoundButton

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true)
        titleView = findViewById(R.id.tv_title)
        button = findViewById(R.id.compound_button)
        setOnClickListener { if (button.isEnabled) button.toggle() }
    }

    abstract fun getLayoutId(): Int

    fun setTitleResId(resId: Int) {
        titleView.setText(resId)
    }

    fun setChecked(checked: Boolean) {
        button.isChecked = checked
    }

    fun isChecked(): Boolean = button.isChecked

    fun setOnCheckedChangesListener(listener: CompoundButton.OnCheckedChangeListener?) {
        button.setOnCheckedChangeListener(listener)
    }

    /** Whether the button (and a tap on the row) can change the value. */
    fun setButtonEnabled(enabled: Boolean) {
        button.isEnabled = enabled
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        titleView.isEnabled = enabled
        button.isEnabled = enabled
    }

    fun setVisible(visible: Boolean) {
        visibility = if (visible) VISIBLE else GONE
    }
}
