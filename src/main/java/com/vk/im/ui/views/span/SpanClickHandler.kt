package com.vk.im.ui.views.span

import android.content.Context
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

/**
 * Keeps at most one popup in currentPopup. Every menu's onDismiss calls release, so the next click
 * builds a fresh popup.
 */
@UiThread
object SpanClickHandler : SpanClickAction {

    /**
     * Created lazily by getPopup and cleared by release. Until then it is reused, keeping the
     * context of the click that created it.
     */
    private var currentPopup: PopupControllers? = null

    /**
     * Picks a menu by span type, and a span of any other type does nothing. A mention opens the
     * member directly without a popup.
     */
    override fun onSpanClick(view: View, span: ClickableSpan) {
        val context = view.context

        if (span is MentionSpan) {
            ImBridgeHolder.bridge.memberActions.openMember(context, span.member)
        } else if (span is UrlSpan) {
            getPopup(context).audioPopup.showUrlMenu(
                url = span.url,
                actionOpenLink = { openMention(context, it) },
                actionCopyLink = { copyToClipboard(context, it) },
                onDismiss = { release() }
            )
        } else if (span is EmailSpan) {
            getPopup(context).audioPopup.showEmailMenu(
                email = span.email,
                actionWrite = { openHashtag(context, it) },
                actionCopyEmail = { copyToClipboard(context, it) },
                onDismiss = { release() }
            )
        } else if (span is HashtagSpan) {
            getPopup(context).audioPopup.showHashtagMenu(
                hashtagName = span.hashtag,
                actionShowPosts = { openGroup(context, it) },
                actionCopy = { copyToClipboard(context, it) },
                onDismiss = { release() }
            )
        } else if (span is PhoneSpan) {
            getPopup(context).audioPopup.showPhoneMenu(
                phone = span.phone,
                actionCall = { openEmail(context, it) },
                actionCopy = { copyToClipboard(context, it) },
                onDismiss = { release() }
            )
        } else if (span is NumbersSpan) {
            getPopup(context).audioPopup.showNumbersMenu(
                numbers = span.numbers,
                actionCopy = { copyToClipboard(context, it) },
                onDismiss = { release() }
            )
        }
    }

    /**
     * An existing popup is returned even when a different context is passed.
     */
    private fun getPopup(context: Context): PopupControllers {
        return currentPopup
            ?: PopupControllers(context).also { currentPopup = it }
    }

    /**
     * Shows a confirmation toast after copying.
     */
    fun copyToClipboard(context: Context, text: String) {
        ClipboardUtils.copyText(context, text)
        ContextUtils.showToastResQuiet(context, R.string.vkim_copy_to_clipboard_done)
    }

    /**
     * When no popup exists this only clears the field. It runs on popup dismissal so a later click
     * starts a new popup.
     */
    fun release() {
        currentPopup?.release()
        currentPopup = null
    }

    private fun openMention(context: Context, mention: String) {
        ImBridgeHolder.bridge.spanActions.openMention(context, mention)
    }

    private fun openHashtag(context: Context, mention: String) {
        ImBridgeHolder.bridge.spanActions.openHashtag(context, mention)
    }

    private fun openGroup(context: Context, mention: String) {
        ImBridgeHolder.bridge.spanActions.openGroup(context, mention)
    }

    private fun openEmail(context: Context, mention: String) {
        ImBridgeHolder.bridge.spanActions.openEmail(context, mention)
    }
}
