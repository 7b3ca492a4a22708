/*
 * Inflates the pinned message panel and switches it between four exclusive states: message
 * content, hidden, loading and error. Each show method first hides every state container through
 * hideAllStates and then makes one visible, so the last call decides what is on screen. User
 * actions go to the optional listener. Detach confirmation runs through a lazily created popup
 * controller whose callbacks report back to the same listener. The forward, emoji and attachment
 * formatters are also created lazily, when a message first needs them.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_pinned_msg

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.messages.PinnedMsg
import com.vk.im.ui.R
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.formatters.EmojiFormatter
import com.vk.im.ui.formatters.MarkupFormatter
import com.vk.im.ui.formatters.MsgAttachFormatter
import com.vk.im.ui.formatters.MsgFwdFormatter
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.formatters.PinnedMsgTimeFormatter

@UiThread
internal class PinnedMsgViewHolder(inflater: LayoutInflater, group: ViewGroup) {
    companion object {
        @JvmStatic
        internal fun logError(e: Throwable) {
            ErrorReporter.log(e)
        }
    }

    /**
     * Every click and popup callback uses a safe call, so events are dropped while no listener is
     * set.
     */
    var listener: PinnedMsgListener? = null
    private val context: Context = group.context
    /**
     * Inflated with attachToRoot false, so the caller must add view to a container itself.
     */
    val view: View = inflater.inflate(R.layout.vkim_dialog_pinned_msg, group, false)!!

    private val contentContainer = view.findViewById<View>(R.id.content_container)
    private val senderView = view.findViewById<TextView>(R.id.content_sender)
    private val timeView = view.findViewById<TextView>(R.id.content_time)
    private val bodyView = view.findViewById<TextView>(R.id.content_body)
    private val hideView = view.findViewById<View>(R.id.content_hide)

    private val hiddenContainer = view.findViewById<View>(R.id.hidden_container)
    private val hiddenDetachView = view.findViewById<TextView>(R.id.hidden_detach)

    private val loadingContainer = view.findViewById<View>(R.id.loading_container)

    private val errorContainer = view.findViewById<View>(R.id.error_container)
    private val errorInfoView = view.findViewById<TextView>(R.id.error_info)
    private val errorRetryView = view.findViewById<TextView>(R.id.error_retry)

    private val senderFormatter = PeerNameFormatter()
    private val timeFormatter = PinnedMsgTimeFormatter(context)

    init {
        // Swallow clicks and long clicks so they do not reach the views underneath
        with(view) {
            setOnClickListener { }
            setOnLongClickListener { true }
        }

        contentContainer.setClickListener { listener?.onContentClick() }
        hideView.setClickListener { listener?.onHideClick() }
        // The detach link in the hidden state reports false, while confirming the detach popup
        // reports true.
        hiddenDetachView.setClickListener { listener?.onDetachChanged(false) }
        errorRetryView.setClickListener { listener?.onRetryClick() }
    }

    /**
     * The sender comes from the member name formatter and the time from the pinned time formatter.
     * The body uses the first available of text, attachments and forwards, and falls back to a
     * fixed empty-message string.
     */
    fun showMessage(msg: PinnedMsg, profiles: Profiles) {
        hideAllStates()
        contentContainer.visibility = View.VISIBLE

        senderView.text = senderFormatter.formatMember(msg.sender, profiles)
        timeView.text = timeFormatter.format(msg.time)
        bodyView.text = when {
            // Blank text, such as only spaces, falls through to attachments. Markup formatting
            // runs first, then emoji replacement on its result.
            msg.text.isNotBlank() -> {
                emojiFormatter.replaceEmoji(MarkupFormatter.format(msg.text))
            }
            msg.hasAttaches -> {
                msgAttachFormatter.format(msg.attaches)
            }
            msg.hasForwards -> {
                msgFwdFormatter.formatList(msg.forwards)
            }
            else -> {
                context.getString(R.string.vkim_msg_empty)
            }
        }
    }

    /**
     * The detach link inside the hidden state is shown only when detachEnabled is true; otherwise
     * it is GONE and takes no space.
     */
    fun showHidden(detachEnabled: Boolean) {
        hideAllStates()
        hiddenContainer.visibility = View.VISIBLE

        hiddenDetachView.visibility = if (detachEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Leaves every state container hidden, so the panel shows none of them.
     */
    fun clear() {
        hideAllStates()
    }

    /**
     * The text comes from the error reporter's message for the throwable; the retry link reaches
     * the listener through onRetryClick.
     */
    fun showError(e: Throwable) {
        hideAllStates()
        errorContainer.visibility = View.VISIBLE

        errorInfoView.text = ErrorReporter.getMessage(e)
    }

    fun showLoading() {
        hideAllStates()
        loadingContainer.visibility = View.VISIBLE
    }

    /**
     * Confirming the detach dialog reports onDetachChanged(true), and cancelling it reports
     * onPopupDismiss. The first popup call creates the controller.
     */
    fun showPopup() {
        popup.photoPopup.showDetachDialog(
                onConfirm = {
                    listener?.onDetachChanged(true)
                },
                onCancel = {
                    listener?.onPopupDismiss()
                }
        )
    }

    fun hidePopup() {
        popup.photoPopup.hideDetachDialog()
    }

    /**
     * Shows detach progress flagged as started by an action click; cancelling it notifies
     * onPopupDismiss.
     */
    fun showPopupWithDismiss() {
        popup.photoPopup.showDetachProgress(
                onCancelListener = {
                    listener?.onPopupDismiss()
                },
                byActionClick = true
        )
    }

    fun cancelPopup() {
        popup.photoPopup.hideDetachProgress()
    }

    /**
     * Releases the popup controller, unlike hidePopup and cancelPopup, which only hide the detach
     * dialog or the progress.
     */
    fun dismissPopup() {
        popup.release()
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden containers take no layout space.
     */
    private fun hideAllStates() {
        contentContainer.visibility = View.GONE
        hiddenContainer.visibility = View.GONE
        loadingContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE
    }

    /**
     * First accessed only for a message with forwards, no attachments and no non-blank text.
     */
    private val msgFwdFormatter by lazy {
        MsgFwdFormatter(context)
    }

    private val emojiFormatter by lazy {
        EmojiFormatter(context)
    }

    private val msgAttachFormatter by lazy {
        MsgAttachFormatter(context)
    }

    /**
     * Created on the first popup call; popup below is only a getter alias for this instance.
     */
    private val popupDialogsVc by lazy {
        PopupVc(context)
    }

    private val popup
        get() = popupDialogsVc
}
