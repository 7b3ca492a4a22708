/*
 * Shows the post editor's attachments by passing add, remove, query and state calls on to an
 * AttachmentsEditorView found in the bound layout. Until bind runs, and again after unbind, the
 * null-safe calls do nothing and the queries return an empty list or false. The callback should be
 * set before bind, because bind hands it to the view and then calls its onBind.
 */
package com.vk.newsfeed.posting.viewpresenter.attachments

import android.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.view.View
import com.vk.newsfeed.posting.AttachmentsContract
import sova.x.R
import sova.x.ViewUtils
import sova.x.attachments.Attachment
import sova.x.ui.AttachmentsEditorView

class AttachmentsPresenterImpl(private var fragment: Fragment?) : AttachmentsContract.AttachmentsPresenter {

    private var attachmentsView: AttachmentsEditorView? = null
    private var callback: AttachmentsContract.AttachmentsEditor? = null
    private var scrollView: NestedScrollView? = null
    private var editText: View? = null

    override fun addAttachment(attachment: Attachment) {

        attachmentsView?.addAttachment(attachment)

        // The scroll is posted with a 200 ms delay, so it runs after this call returns; it scrolls
        // down by the edit text's height, or to 0 if that view is missing.
        scrollView?.postDelayed({
                                    // The lambda reads the fields only when it runs, so if unbind
                                    // happens within the 200 ms, scrollView is null and no scroll
                                    // takes place.
                                    scrollView?.smoothScrollTo(0, editText?.height ?: 0)
                                }, 200)
    }

    override fun removeAttachment(attachment: Attachment) {
        attachmentsView?.removeAttachment(attachment)
    }

    override fun getAttachments(): List<Attachment> {
        return attachmentsView?.getAll() ?: emptyList()
    }

    override fun hasAttachments(): Boolean {
        return attachmentsView?.hasAttachments() ?: false
    }

    override fun bind(view: View) {
        attachmentsView = view.findViewById(R.id.posting_attachments_view)
        attachmentsView?.postingMode = true
        attachmentsView?.setCallback(callback)
        attachmentsView?.setResultFragment(fragment)
        attachmentsView?.initialize()
        attachmentsView?.setPollAttachmentClickListener(View.OnClickListener { callback?.onPollAttachmentClick() })
        editText = view.findViewById(R.id.posting_edit_text)
        scrollView = view.findViewById(R.id.posting_scroll_content)
        ViewUtils.setupScrollView(view.findViewById<View>(R.id.posting_scroll_content))
        callback?.onBind()
    }

    override fun unbind() {
        // The listener is told before the references are cleared. The callback field is kept, so a
        // later bind reuses it, but fragment is nulled, so a rebind passes null as the result
        // fragment.
        callback?.onUnbind()
        attachmentsView = null
        scrollView = null
        editText = null
        fragment = null
    }

    fun setCallback(callback: AttachmentsContract.AttachmentsEditor) {
        this.callback = callback
    }

    override fun setAttachmentState(state: Int) {
        attachmentsView?.attachmentState = state
    }
}
