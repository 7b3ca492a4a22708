/*
 * Shows the conversation list with a search bar above it and a message search view stacked over
 * both in one frame, and turns a picked conversation into either opening it or returning it to the
 * caller as an activity result. onCreateView builds the presenter, list view, search component and
 * shortcut loader and keeps them in fields. onStart and onStop drive the list view and presenter
 * in mirrored order, and onDestroyView tears all four down and nulls the fields. Picks from the
 * list callback and from the search listener both end in onDialogPicked, which reads the selection
 * flag and forwarded ids from the arguments that Builder writes.
 */
package sova.app.fragments.messages.dialogs

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.core.view.ModernSearchView
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.bridge.ImBridgeHolder
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.dialogs_list.DialogsListCallback
import com.vk.im.ui.components.dialogs_list.DialogsListConfig
import com.vk.im.ui.components.dialogs_list.DialogsListPresenter
import com.vk.im.ui.components.dialogs_list.SelectionMode
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView
import com.vk.im.ui.components.msg_search.MsgSearchComponent
import com.vk.navigation.FragmentLauncher
import sova.im.ImManager

/**
 * The conversation list. Opened from the menu it opens the picked chat; opened to forward messages
 * (selection mode) it returns the picked peer and the forwarded message ids to the caller.
 * The search bar above the list opens the message search (MsgSearchComponent) over it.
 */
class DialogsFragment : Fragment() {

    private var presenter: DialogsListPresenter? = null
    private var listView: DialogsListView? = null
    private var shortcutLoader: DialogShortcutLoader? = null
    private var search: MsgSearchComponent? = null

    /**
     * Read from the arguments on every access; a fragment without arguments, or without the key,
     * counts as not selecting.
     */
    private val isSelectionMode: Boolean
        get() = arguments?.getBoolean(KEY_SELECTION_MODE, false) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The same mode goes to both the list presenter and the search component, so both behave
        // alike for a pick.
        val mode = if (isSelectionMode) SelectionMode.CHOOSE else SelectionMode.OPEN
        val presenter = DialogsListPresenter(DialogsListConfig(activity, ImManager.getEngine(), ImBridgeHolder.bridge, mode))
        val view = DialogsListView()
        val frame = FrameLayout(activity)
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        val searchBar = ModernSearchView(activity)
        searchBar.setStaticMode {}
        searchBar.setVoiceIsAvailable(false)
        column.addView(searchBar)
        // Zero height with weight 1 makes the list fill whatever height the search bar leaves in
        // the column.
        column.addView(view.createView(frame), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        frame.addView(column)
        val search = MsgSearchComponent(ImManager.getEngine(), activity, mode)
        search.listener = SearchListener()
        val searchView = search.createView(frame, savedInstanceState)
        // The search view starts hidden, stacked in the frame above the column.
        searchView.visibility = View.GONE
        frame.addView(searchView)
        searchBar.setOnClickListener { search.reset() }
        this.search = search
        // The view and the listener are attached before restartObserving, so whatever the
        // presenter delivers has somewhere to go.
        presenter.attachView(view)
        presenter.setListener(Callback())
        presenter.restartObserving()
        this.presenter = presenter
        this.listView = view
        this.shortcutLoader = DialogShortcutLoader(activity, ImManager.getEngine())
        return frame
    }

    override fun onStart() {
        super.onStart()
        // The list view starts before the presenter, and onStop stops them in reverse order.
        listView?.start()
        presenter?.onStart()
    }

    override fun onStop() {
        presenter?.onStop()
        listView?.stop()
        super.onStop()
    }

    /**
     * The list view is detached from the presenter before it is destroyed; listeners are cleared
     * and pending shortcut loads cancelled so nothing calls back into a fragment without a view.
     */
    override fun onDestroyView() {
        val view = listView
        if (view != null) {
            presenter?.detachView(view)
            view.destroy()
        }
        listView = null
        search?.destroyView()
        search?.listener = null
        search = null
        shortcutLoader?.cancelAll()
        shortcutLoader = null
        // The listener is dropped before onDestroy, so teardown cannot reach Callback.
        presenter?.setListener(null)
        presenter?.onDestroy()
        presenter = null
        super.onDestroyView()
    }

    /**
     * Without an attached activity the pick is dropped. In selection mode, with forwarded ids [5,
     * 7] in the arguments and a dialog of id 42, the activity ends with RESULT_OK, peer id 42 and
     * the list [5, 7]; with no ids the list is empty.
     */
    private fun onDialogPicked(dialog: Dialog) {
        val activity = activity ?: return
        if (isSelectionMode) {
            val result = Intent()
                    .putExtra(KEY_RESULT_PEER_ID, dialog.id)
                    .putIntegerArrayListExtra(KEY_FWD_IDS, arguments?.getIntegerArrayList(KEY_FWD_IDS) ?: arrayListOf())
            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()
        } else {
            ImBridgeHolder.bridge.dialogActions.openDialogWith(activity, dialog, "dialogs")
        }
    }

    /**
     * Message hits open that message inside its dialog; dialog hits go through the same path as a
     * pick from the list.
     */
    private inner class SearchListener : MsgSearchComponent.SearchListener {
        override fun isSearchActive(): Boolean = false

        override fun onMessageSelected(dialog: Dialog, msgVkId: Int, query: CharSequence) {
            ImBridgeHolder.bridge.dialogActions.openMessage(activity, dialog.id, msgVkId, "search")
        }

        override fun onDialogSelected(dialog: Dialog, profiles: Profiles) = onDialogPicked(dialog)

        override fun onSearchHidden() {}

        override fun onCleared() {}
    }

    /**
     * Only a pick and an opened dialog do anything; every other list event is ignored.
     */
    private inner class Callback : DialogsListCallback {
        override fun showEmptyState() {}

        override fun setLoading(show: Boolean) {}

        override fun onListCleared() {}

        override fun onDialogRemoved(dialog: Dialog) {}

        override fun onDialogSelected(dialog: Dialog, profiles: Profiles) = onDialogPicked(dialog)

        override fun onDialogOpen(dialog: Dialog) {
            // Success is ignored and a failure is only reported.
            shortcutLoader?.loadDialog(dialog.id, {}, { ErrorReporter.report(it) })
        }

        override fun onScrolledToStart() {}

        override fun onScrolledToEnd() {}
    }

    class Builder : FragmentLauncher(DialogsFragment::class.java) {

        /** Opens the list to pick a chat for forwarded messages. */
        fun setForward(forward: Boolean): Builder {
            args.putBoolean(KEY_SELECTION_MODE, forward)
            return this
        }

        /**
         * Copied into an ArrayList because a Bundle stores integer lists only as ArrayList.
         */
        fun setForwardedMessages(localIds: List<Int>): Builder {
            args.putIntegerArrayList(KEY_FWD_IDS, ArrayList(localIds))
            return this
        }
    }

    companion object {
        const val KEY_SELECTION_MODE = "args_is_selection_mode"
        /**
         * Used both as the argument that carries the forwarded ids in and as the result extra that
         * hands them back.
         */
        const val KEY_FWD_IDS = "key_fwd_ids"
        const val KEY_RESULT_PEER_ID = "result_peer_id"
    }
}
