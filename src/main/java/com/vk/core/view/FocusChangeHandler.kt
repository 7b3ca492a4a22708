/*
 * Adapts a Kotlin lambda to View.OnFocusChangeListener, passing the view and focus state straight
 * through.
 */
package com.vk.core.view

import android.view.View

private class FocusChangeHandler(private val action: (View, Boolean) -> Unit) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        action.invoke(view, hasFocus)
    }
}
