/*
 * Long-click listener that consumes every long-press and does nothing.
 */
package com.vk.stickers.holders

import android.view.View

internal object NoOpLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // Returning true marks the long-press as handled.
        return true
    }
}
