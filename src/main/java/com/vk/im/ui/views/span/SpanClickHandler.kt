/*
 * Reacts to a clicked span according to its kind. A mention opens its member through the bridge.
 * URL, email, hashtag, phone and numbers spans each open a dialog from one cached popup
 * controller. Each dialog gets the span's text, an open action (numbers have none), a copy action
 * and a dismiss callback that calls release, so the next dialog builds a fresh controller.
 */
package com.vk.im.ui.views.span

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.annotation.UiThread
import android.text.style.ClickableSpan
import android.view.View
import com.vk.core.util.ContextUtils
import com.vk.im.ui.R
import com.vk.im.ui.bridge.ImBridgeHolder
import com.vk.im.ui.components.viewcontrollers.popup.PopupControllers
import com.vk.im.ui.formatters.linkparser.spans.EmailSpan
import com.vk.im.ui.formatters.linkparser.spans.HashtagSpan
import com.vk.im.ui.formatters.linkparser.spans.MentionSpan
import com.vk.im.ui.formatters.linkparser.spans.NumbersSpan
import com.vk.im.ui.formatters.linkparser.spans.PhoneSpan
import com.vk.im.ui.formatters.linkparser.spans.UrlSpan
import com.vk.im.ui.utils.ClipboardUtils

@UiThread
object SpanClickHandler : SpanClickAction {

    /**
     * Built from the context of the first click that needs it, and reused by later clicks until
     * release clears it.
     */
    private var currentPopup: PopupControllers? = null

    override fun onSpanClick(view: View, span: ClickableSpan) {
        val context = view.context

        // A mention whose member is null does nothing.
        if (span is MentionSpan) {
            span.member?.let { ImBridgeHolder.bridge.memberActions.openMember(context, it) }
        } else if (span is UrlSpan) {
            // A span without text returns here, and no dialog is shown.
            getPopup(context).audioPopup.showLinkDialog(
                span.url ?: return,
                { openMention(context, it) },
                { copyToClipboard(context, it) },
                { release() }
            )
        } else if (span is EmailSpan) {
            getPopup(context).audioPopup.showEmailDialog(
                span.email ?: return,
                { openHashtag(context, it) },
                { copyToClipboard(context, it) },
                { release() }
            )
        } else if (span is HashtagSpan) {
            getPopup(context).audioPopup.showHashtagDialog(
                span.hashtag ?: return,
                { openGroup(context, it) },
                { copyToClipboard(context, it) },
                { release() }
            )
        } else if (span is PhoneSpan) {
            getPopup(context).audioPopup.showPhoneDialog(
                span.phone ?: return,
                { openEmail(context, it) },
                { copyToClipboard(context, it) },
                { release() }
            )
        } else if (span is NumbersSpan) {
            getPopup(context).audioPopup.showNumbersDialog(
                span.numbers ?: return,
                { copyToClipboard(context, it) },
                { release() }
            )
        }
    }

    /**
     * Returns the cached controller, or creates one and stores it.
     */
    private fun getPopup(context: Context): PopupControllers {
        return currentPopup
            ?: PopupControllers(context).also { currentPopup = it }
    }

    /**
     * Also serves as every dialog's copy action.
     */
    fun copyToClipboard(context: Context, text: String) {
        ClipboardUtils.copyText(context, text)
        ContextUtils.showToastRes(context, R.string.vkim_copy_to_clipboard_done)
    }

    /**
     * With nothing cached, this only sets the field to null again.
     */
    fun release() {
        currentPopup?.release()
        currentPopup = null
    }

    // The menus' actions: open the link, write to the address, show the hashtag, call the number.
    private fun openMention(context: Context, mention: String) {
        ImBridgeHolder.bridge.attachActions.openUrl(context, mention)
    }

    private fun openHashtag(context: Context, mention: String) {
        // The raw string follows mailto: with no encoding.
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$mention")))
    }

    private fun openGroup(context: Context, mention: String) {
        ImBridgeHolder.bridge.attachActions.openUrl(context, mention)
    }

    private fun openEmail(context: Context, mention: String) {
        // ACTION_DIAL only fills in the dialer; it places no call by itself.
        start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mention")))
    }

    /**
     * Used by the mailto and tel actions, so a device with no matching app just ignores the
     * action.
     */
    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // nothing on the device handles it
        }
    }
}
