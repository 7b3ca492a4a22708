/*
 * Long-click listener that returns true, so each long press counts as handled.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_bar

import android.view.View

internal object NoOpLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        // just eat long clicks
        return true
    }
}
