/*
 * Receives a view and a clickable span; SpanLinkMovementMethod sends long presses here.
 */
package com.vk.im.ui.views.span

import android.text.style.ClickableSpan
import android.view.View

interface SpanClickAction {
    fun onSpanClick(view: View, span: ClickableSpan)
}
