/*
 * Builds and updates the new-chat list view, and shows a cancelable progress dialog. createView
 * must run before notifyChanged, because recyclerView and adapter are set only there.
 */
package com.vk.im.ui.components.new_chat

import android.app.ProgressDialog
import android.content.Context
import android.support.annotation.StringRes
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.R
import com.vk.im.ui.utils.DialogTitleUtils
import com.vk.im.ui.views.SectionHeaderDecoration

class NewChatVC(
        private val context: Context,
        private val model: NewChatModel
) {

    private var listener: NewChatListener? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: NewChatAdapter
    private var progressDialog: ProgressDialog? = null

    fun setListener(listener: NewChatListener?) {
        this.listener = listener
    }

    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.vkim_new_chat_fragment, container, false)
        // The adapter takes the listener that is current at this moment; a later setListener does
        // not reach it.
        adapter = NewChatAdapter(model, listener, context)

        recyclerView = view.findViewById(R.id.vkim_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // The header map is keyed by adapter position 1, the first participant row after the
        // title.
        val headers = mapOf(1 to context.getString(R.string.vkim_new_chat_participants))
        recyclerView.addItemDecoration(SectionHeaderDecoration(context, headers))

        return view
    }

    fun notifyChanged() {
        adapter.notifyDataSetChanged()
    }

    fun showProgress(@StringRes titleRes: Int, onCancel: () -> Unit) {
        // Any open dialog is closed first, so at most one is shown.
        hideProgress()
        progressDialog = ProgressDialog(context, R.style.VkIm_Dialog_Progress).apply {
            setMessage(context.getString(titleRes))
            isIndeterminate = true
            setCancelable(true)
            // A back press cancels the dialog and calls onCancel; a touch outside does nothing.
            setCanceledOnTouchOutside(false)
            show()
            DialogTitleUtils.limitTitleLines(this)
            setOnCancelListener { onCancel() }
        }
    }

    fun hideProgress() {
        progressDialog?.dismiss()
        // Repeated calls do nothing once the dialog is gone.
        progressDialog = null
    }
}
