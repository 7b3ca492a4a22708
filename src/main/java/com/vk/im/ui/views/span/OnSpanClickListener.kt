/*
 * Callback receiving the view and the clickable span that was tapped.
 */
package com.vk.im.ui.views.span

import android.text.style.ClickableSpan
import android.view.View

interface OnSpanClickListener {
    fun onSpanClick(view: View, span: ClickableSpan)
}
