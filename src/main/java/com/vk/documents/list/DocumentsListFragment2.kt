/*
 * Abstract document list backed by DocumentsAdapter2, which subclasses fill through the protected
 * helpers. The adapter is created in onCreate and paginatedView exists only between onCreateView
 * and onDestroyView, so both may be null. A click opens a document or falls back to downloading
 * it. A long click offers download or delete to permitted owners. Deleting goes through a confirm
 * dialog and then DocsDeleteRequest. Success removes the item, lowers the total and sends a
 * DELETED broadcast, and an API error shows a toast.
 */
package com.vk.documents.list

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.ToastUtils
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.RecyclerPaginatedView
import io.reactivex.functions.Consumer
import sova.x.AlertDialogs
import sova.x.R
import sova.api.APIException
import sova.api.Document
import sova.api.ErrorMessages
import sova.x.api.d.DocsDeleteRequest
import sova.x.auth.AuthSession
import sova.x.data.Groups
import sova.x.fragments.documents.DocumentActionListener

abstract class DocumentsListFragment2 : BaseFragment(), DocumentActionListener {

    /**
     * While this is null, the helpers below do nothing or return zero.
     */
    private var adapter: DocumentsAdapter2? = null
    protected var paginatedView: RecyclerPaginatedView? = null
        private set

    protected fun setLoading(loading: Boolean) {
        adapter?.setLoading(loading)
    }

    /**
     * No field backs this value; it reads the adapter's total and gives 0 before onCreate, when
     * writes are also dropped.
     */
    protected var total: Int
        get() = adapter?.getTotalCount() ?: 0
        set(i) {
            adapter?.setTotalCount(i)
        }

    protected val count: Int get() = adapter?.itemCount ?: 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = DocumentsAdapter2(this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val lst = RecyclerPaginatedView(activity)
        lst.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
        lst.setAdapter(adapter)
        lst.setSwipeRefreshEnabled(false)
        lst.recyclerView.addOnScrollListener(scrollListener)

        paginatedView = lst
        return lst
    }

    override fun onDestroyView() {
        paginatedView = null
        super.onDestroyView()
    }

    override fun onDocumentClick(document: Document?) {
        document?.let {
            // The trailing lambda is the fallback for documents with neither a preview nor a web
            // page, which get downloaded instead.
            DocumentActions.openDocument(it, activity) {
                DocumentActions.saveDocument(it, activity)
            }
        }
    }

    override fun onDocumentLongClick(document: Document?): Boolean {
        val oid = document?.ownerId ?: 0
        // Actions are allowed for owner id 0, the current user's id, or a negative id naming a
        // group where the user is admin; for example, -5 needs admin rights in group 5. Otherwise
        // false is returned and no menu appears.
        if (!(AuthSession.isCurrentUser(oid) || oid == 0 || oid < 0 && Groups.isAdmin(-oid)) || document == null) return false
        AlertDialogs.AlertDialogBuilder(activity)
                .setItems(arrayOf<CharSequence>(getString(R.string.download), getString(R.string.delete))) { dialog, which ->
                    when (which) {
                        // Index 0 is download and 1 is delete, matching the order of the array
                        // above.
                        0 -> document?.let { DocumentActions.saveDocument(it, activity) }
                        1 -> showDeleteConfirm(document)
                    }

                }.show()
        return true
    }

    protected fun addDocuments(docs: List<Document>) {
        adapter?.addItems(docs)
    }

    protected fun setDocuments(docs: List<Document>) {
        adapter?.setItems(docs)
    }

    protected fun removeAt(index: Int) {
        adapter?.removeItemAt(index)
    }

    /**
     * Clears the items, zeroes the total and turns the loading state off.
     */
    protected fun reset() {
        adapter?.clear()
        total = 0
        setLoading(false)
    }

    protected fun indexOfDocument(id: Int): Int {
        // The non-local return gives the first matching index. The result is -1 when nothing
        // matches or the adapter is null.
        adapter?.getItems()?.forEachIndexed { index, document -> if (id == document?.id) return index }
        return -1
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                // Hide the keyboard as soon as the user starts dragging the list
                RecyclerView.SCROLL_STATE_DRAGGING -> activity?.let { KeyboardUtils.hideKeyboard(it) }
                RecyclerView.SCROLL_STATE_IDLE -> {
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                }
            }
        }
    }

    private fun showDeleteConfirm(document: Document) =
            AlertDialogs.AlertDialogBuilder(activity)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.document_delete_confirm)
                    .setPositiveButton(R.string.yes, DeleteClickListener(this, document))
                    .setNegativeButton(R.string.no, null)
                    .show()


    private fun deleteDocument(document: Document) {
        val disposable = DocsDeleteRequest(document.ownerId, document.id).toUiObservable()
                .subscribe(DeleteSuccessConsumer(this, document), DeleteErrorConsumer(this))
        // The subscription is passed to disposeOnDestroy instead of being stored here.
        disposeOnDestroy(disposable)
    }

    private fun sendDeletedBroadcast(document: Document) {
        // No broadcast is sent once the fragment has no activity.
        val ctx = activity ?: return
        val intent = Intent("com.vk.documents.DELETED")
        intent.putExtra("id", document.id)
        intent.putExtra("type", document.type)
        ctx.sendBroadcast(intent)
    }

    /**
     * These nested, not inner, classes reach the fragment's private members only through the
     * fragment passed in.
     */
    private class DeleteClickListener(
            val fragment: DocumentsListFragment2,
            val document: Document
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            fragment.deleteDocument(document)
        }
    }

    private class DeleteSuccessConsumer(
            val fragment: DocumentsListFragment2,
            val document: Document
    ) : Consumer<Any> {

        override fun accept(t: Any) {
            fragment.adapter?.removeItem(document)
            // The guard keeps the total from going below zero.
            if (fragment.total > 0) fragment.total--
            fragment.sendDeletedBroadcast(document)
        }
    }

    private class DeleteErrorConsumer(
            val fragment: DocumentsListFragment2
    ) : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            // Only APIException errors show a message, and other errors are dropped.
            if (t is APIException) ToastUtils.showToast(ErrorMessages.getErrorMessage(fragment.activity, t.code, t.message))
        }
    }
}
