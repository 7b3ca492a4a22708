/*
 * Wraps a lambda as View.OnLongClickListener; its Boolean result becomes the consumed flag.
 */
package com.vk.core.view

import android.view.View

private class LongClickHandler(private val action: (View) -> Boolean) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return action.invoke(v)
    }
}
