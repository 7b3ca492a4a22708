/*
 * Drives a conversation bar view that shows one of three mutually exclusive states: the bar
 * content, a loading indicator or an error text. showLoading, showBar and showError each call
 * hideAll first and then reveal their own view, so callers can switch states in any order. Clicks
 * on buttons, the hide view and popups go to the nullable callback, which may be set at any time
 * after construction. The formatters and the popup controller are created lazily on first use, and
 * hidePopup releases the popup.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_bar

import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.ui.R
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.formatters.EmojiFormatter
import com.vk.im.ui.formatters.linkparser.LinkFormatter as LinkParser
import com.vk.im.ui.formatters.linkparser.LinkType
import com.vk.im.ui.views.ConversationBarButtonsView
import com.vk.im.ui.views.FrescoImageView
import com.vk.im.ui.views.span.OnSpanClickListener
import com.vk.im.ui.views.span.SpanClickAction
import com.vk.im.ui.views.span.SpanPressableTextView

@UiThread
class DialogBarVc(inflater: LayoutInflater, parent: ViewGroup) {

    /**
     * Read at click time, so events are dropped silently while it is null.
     */
    var callback: DialogBarCallback? = null

    private val context = parent.context

    val rootView: View = inflater.inflate(R.layout.vkim_dialog_bar, parent, false)

    private val contentContainer = rootView.findViewById<View>(R.id.content_container)
    private val contentIcon = rootView.findViewById<FrescoImageView>(R.id.content_icon)
    private val contentText = rootView.findViewById<SpanPressableTextView>(R.id.content_text)
    private val contentButtons = rootView.findViewById<ConversationBarButtonsView>(R.id.content_buttons)
    private val contentHide = rootView.findViewById<View>(R.id.content_hide)

    private val loadingView = rootView.findViewById<View>(R.id.loading)

    private val errorView = rootView.findViewById<TextView>(R.id.error)

    /**
     * Pixel size of the square icon image, and the text's minimum height when an icon is shown.
     */
    private val iconSize = context.resources.getDimensionPixelSize(R.dimen.vkim_cnv_bar_icon_size)

    private val emojiFormatter by lazy { EmojiFormatter(context) }

    private val linkParser by lazy { createLinkParser() }

    private val popupDialogsVc by lazy { PopupVc(context) }

    init {
        // The no-op listeners make the root consume taps and long presses on empty areas of the
        // bar, so views behind it do not receive them.
        rootView.setOnClickListener(NoOpClickListener)
        rootView.setOnLongClickListener(NoOpLongClickListener)
        contentHide.setClickListener {
            callback?.onHideClick()
        }
        // Only LINK and CALLBACK buttons reach the callback, carrying the button's link or
        // callback data; other button types are ignored.
        contentButtons.onButtonClickListener = { btn ->
            when (btn.type) {
                ConversationBar.ButtonType.LINK -> callback?.onLinkClick(btn.link)
                ConversationBar.ButtonType.CALLBACK -> callback?.onCallbackClick(btn.callbackData)
                else -> Unit
            }
        }
    }

    /**
     * Set links click listener
     */
    fun setSpanClickListener(listener: OnSpanClickListener?) {
        contentText.setOnSpanClickListener(listener)
    }

    /**
     * Set links longpress listener
     */
    fun setSpanLongPressListener(listener: SpanClickAction?) {
        contentText.setOnSpanLongPressListener(listener)
    }

    fun hidePopup() {
        // Reading the lazy property here creates the PopupVc if it was never used, then releases
        // it.
        popupDialogsVc.release()
    }

    fun showLoading() {
        hideAll()

        loadingView.visibility = View.VISIBLE
    }

    fun showBar(bar: ConversationBar) {
        hideAll()

        contentContainer.visibility = View.VISIBLE
        // A blank icon string hides the icon, clears its image and sets the text's minimum height
        // to 0; otherwise the text is kept at least iconSize tall, so the row is never shorter
        // than the icon.
        if (bar.icon.isBlank()) {
            contentIcon.visibility = View.GONE
            contentIcon.setRemoteImage(emptyList())

            contentText.minHeight = 0
        } else {
            contentIcon.visibility = View.VISIBLE
            contentIcon.setRemoteImage(Image(iconSize, iconSize, bar.icon))

            contentText.minHeight = iconSize
        }
        // Emoji are replaced first, and the result then goes through the link parser, which leaves
        // mentions and numbers unlinked.
        contentText.text = linkParser.format(emojiFormatter.replaceEmoji(bar.text))

        // An empty button list hides the buttons view, but the list is assigned in both cases.
        contentButtons.visibility = if (bar.buttons.isNotEmpty()) View.VISIBLE else View.GONE
        contentButtons.buttons = bar.buttons
    }

    fun showError(e: Throwable) {
        hideAll()

        errorView.visibility = View.VISIBLE
        errorView.text = ErrorReporter.message(e)
    }

    fun showClearConfirm() {
        // Hands linkPopup a lambda that forwards to onClearConfirmed; linkPopup decides when that
        // lambda runs.
        popupDialogsVc.linkPopup.enqueueHide({
            callback?.onClearConfirmed()
        }, true)
    }

    fun hideClearConfirm() {
        popupDialogsVc.linkPopup.dismissHide()
    }

    fun showSpamConfirm() {
        popupDialogsVc.linkPopup.enqueueCallback({
            callback?.onSpamConfirmed()
        }, true)
    }

    fun hideSpamConfirm() {
        popupDialogsVc.linkPopup.dismissCallback()
    }

    /**
     * Called at the start of showLoading, showBar and showError, so at most the view each of them
     * then reveals is left visible.
     */
    private fun hideAll() {
        contentContainer.visibility = View.GONE
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    companion object {
        fun logError(e: Throwable) {
            ErrorReporter.log(e)
        }

        private fun createLinkParser(): LinkParser {
            // Starts from every LinkType and removes MENTION and NUMBERS; for example, with five
            // types the parser gets the other three.
            val linksEnabled = LinkType.values().toMutableList()
            linksEnabled -= listOf(
                LinkType.MENTION,
                LinkType.NUMBERS
            )
            return LinkParser(linksEnabled)
        }
    }
}
