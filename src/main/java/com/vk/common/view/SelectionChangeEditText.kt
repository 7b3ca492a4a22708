/*
 * An AppCompatEditText that reports every selection or cursor change to an optional listener after
 * the normal handling.
 */
package com.vk.common.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

class SelectionChangeEditText : AppCompatEditText {
    var selectionChangeListener: SelectionChangeListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * TextView may call this while the super constructor runs, before any listener is set; the ?.
     * call then does nothing.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        selectionChangeListener?.onSelectionChanged(selStart, selEnd)
    }

    interface SelectionChangeListener {
        fun onSelectionChanged(selStart: Int, selEnd: Int)
    }
}
