package com.vk.im.ui.views.span

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import com.vk.im.ui.bridge.ImBridgeHolder
import com.vk.im.ui.formatters.linkparser.spans.EmailSpan
import com.vk.im.ui.formatters.linkparser.spans.MentionSpan
import com.vk.im.ui.formatters.linkparser.spans.PhoneSpan
import com.vk.im.ui.formatters.linkparser.spans.UrlSpan

/**
 * A tap on a span of a message: a mention opens the member, a link opens in the app that handles
 * it, an e-mail address starts a letter and a phone number the dialer.
 */
object DefaultSpanClickListener : OnSpanClickListener {

    override fun onSpanClick(view: View, span: ClickableSpan) {
        val context = view.context
        when (span) {
            is MentionSpan -> span.member?.let { ImBridgeHolder.bridge.memberActions.openMember(context, it) }
            is UrlSpan -> span.url?.let { ImBridgeHolder.bridge.attachActions.openUrl(context, it) }
            is EmailSpan -> span.email?.let { start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it"))) }
            is PhoneSpan -> span.phone?.let { start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) }
        }
    }

    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // nothing on the device handles it
        }
    }
}

/**
 * A long press on a span shows the menu of what can be done with it.
 */
typealias DefaultSpanLongPressListener = SpanClickHandler
