/*
 * A settings row variant that differs from BaseSettingsView only by returning the checkbox layout
 * from getLayoutId. The three constructors pass their arguments straight through to the base.
 */
package com.vk.common.view.settings

import android.content.Context
import android.util.AttributeSet
import sova.x.R

class SettingsCheckBoxView : BaseSettingsView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    override fun getLayoutId(): Int = R.layout.view_settings_checkbox

}
