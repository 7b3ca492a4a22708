/*
 * Builds the invite-link screen from a layout, shows either a progress indicator or the link text,
 * and passes taps on the link, copy, share and invalidate controls to one optional Listener. The
 * caller sets the listener, calls showProgress while a link loads, then calls bindLink when it
 * arrives. bindLink uses the chat's channel flag to decide whether invalidation is offered.
 * Confirmation and dismiss callbacks go through one PopupControllers instance, which dismissPopup
 * releases.
 */
package com.vk.im.ui.components.chat_invite.make_link

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.core.util.ContextUtils
import com.vk.im.engine.models.chats.ChatInviteLink
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.popup.PopupControllers

@UiThread
class MakeLinkView(inflater: LayoutInflater, group: ViewGroup) {

    interface Listener {
        fun onShare()
        fun onCopy()
        fun onInvalidate()
    }

    /**
     * Null until setListener is called, so taps before then do nothing because each handler uses a
     * safe call.
     */
    private var listener: Listener? = null

    private val context: Context = group.context!!

    private val view: View = inflater.inflate(R.layout.vkim_chat_make_link, group, false)!!
    private val progress = view.findViewById<View>(R.id.vkim_progress)
    private val linkText = view.findViewById<TextView>(R.id.vkim_chat_link)
    private val invalidateBtn = view.findViewById<View>(R.id.vkim_link_invalidate)
    private val copyBtn = view.findViewById<View>(R.id.vkim_copy)
    private val shareBtn = view.findViewById<View>(R.id.vkim_share)
    private val hintText = view.findViewById<TextView>(R.id.vkim_link_hint)

    private val popup = PopupControllers(context)

    val rootView: View get() = view

    init {
        // Tapping the link text acts the same as the copy button and calls onCopy.
        linkText.setOnClickListener { listener?.onCopy() }
        invalidateBtn.setClickListener { listener?.onInvalidate() }
        copyBtn.setClickListener { listener?.onCopy() }
        shareBtn.setClickListener { listener?.onShare() }
    }

    fun bindLink(linkResult: ChatInviteLink) {
        linkText.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the progress view's space, so switching with
        // showProgress does not shift the layout.
        progress.visibility = View.INVISIBLE
        // A null chatSettings counts as not a channel, so such chats keep the invalidate button.
        linkText.text = linkResult.link
        // Channel links cannot be invalidated
        if (linkResult.dialog.chatSettings?.isChannel ?: false) {
            invalidateBtn.visibility = View.GONE
            hintText.setText(R.string.vkim_channel_link_hint)
        } else {
            invalidateBtn.visibility = View.VISIBLE
            hintText.setText(R.string.vkim_chat_make_link_hint)
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getListener(): Listener? = listener

    fun dismissPopup() {
        popup.release()
    }

    fun showProgress() {
        linkText.visibility = View.INVISIBLE
        progress.visibility = View.VISIBLE
    }

    fun setOnPopupDismiss(block: () -> Unit) {
        // Registers on the same popup that showInvalidateConfirm uses and dismissPopup releases.
        popup.videoPopup.setOnDismiss(block)
    }

    /** Asks before the link is replaced by a new one; [onConfirm] runs on the positive button. */
    fun showInvalidateConfirm(onConfirm: () -> Unit) {
        popup.videoPopup.showConfirm(onConfirm)
    }

    fun showToast() {
        // The toast text is a fixed resource and does not depend on which action ran.
        ContextUtils.showShortToastRes(context, R.string.vkim_chat_make_link)
    }
}
