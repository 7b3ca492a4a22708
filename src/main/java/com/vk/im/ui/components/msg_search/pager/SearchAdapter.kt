/*
 * Renders a SearchState as one flat RecyclerView list. The rows are an optional placeholder at the
 * top when results came from cache, then dialogs, then messages, then a load-more row while
 * showMessages is false. toListIndex removes the placeholder offset, and getItemViewType,
 * getItemId, getDialog and getMsg all depend on that same layout. Row clicks go to the optional
 * SearchCallbacks listener, and assigning a new state rebinds everything.
 */
package com.vk.im.ui.components.msg_search.pager

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.toInt
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.dialogs_list.adapter.DialogItemHolder
import com.vk.im.ui.components.dialogs_list.adapter.TypingState
import com.vk.im.ui.components.dialogs_list.adapter.LoadMoreViewHolder
import com.vk.im.ui.components.msg_search.SearchState

class SearchAdapter(
    state: SearchState,
    private val inflater: LayoutInflater
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One instance is handed to every message row bind.
     */
    private val dialogHelper = TypingState()

    /**
     * Only reassignment triggers notifyDataSetChanged; mutating the current state in place, for
     * example through mergeFrom, does not refresh the list by itself.
     */
    var state: SearchState = state
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    //TODO: copy-paste
    var listener: SearchCallbacks? = null

    init {
        // Stable ids rely on getItemId giving each row kind its own range of values.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_DIALOG -> {
                val root = inflater.inflate(R.layout.vkim_peer_list_item, parent, false)
                DialogSearchHolder.new(root)
            }
            VIEW_TYPE_MSG -> DialogItemHolder.create(parent)
            VIEW_TYPE_LOAD_MORE -> LoadMoreViewHolder.create(parent)
            VIEW_TYPE_PLACEHOLDER -> {
                // The layout is chosen once, when the holder is created: MESSAGES gets the
                // messages variant, while PEERS, ALL and a null mode all get the peers variant.
                val layoutId = if (state.mode == SearchMode.MESSAGES)
                    R.layout.vkim_offline_list_item_for_msgs
                    else
                    R.layout.vkim_offline_list_item_for_peers
                val root = inflater.inflate(layoutId, parent, false)
                PlaceholderHolder.new(root)
            }
            else -> throw IllegalArgumentException("Unknown view type $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_DIALOG -> {
                holder as DialogSearchHolder
                val dialog = getDialog(position)
                // The row binds the dialogsById entry for the list dialog's id, so newer data
                // merged under the same id is what appears.
                val dialogUpdated = state.dialogsById[dialog.id]
                holder.bind(dialogUpdated, state.peerState)
                holder.itemView.setOnClickListener(DialogClickListener(this, dialogUpdated, position))
            }
            VIEW_TYPE_MSG -> {
                holder as DialogItemHolder
                val msg = getMsg(position)
                val dialog = state.dialogsById[msg.dialogId]
                // The snippet is looked up by the message's vkId.
                holder.bind(dialog, msg, state.snippets[msg.vkId], state.peerState, state.member, dialogHelper)
                holder.dialogView.setBodyLinesCount(3) //TODO copy paste
                holder.dialogView.refresh() //TODO copy paste
                holder.itemView.setOnClickListener(MsgClickListener(this, dialog, msg, position))
            }
            VIEW_TYPE_LOAD_MORE -> {
                // do nothing
            }
            VIEW_TYPE_PLACEHOLDER -> {
                holder as PlaceholderHolder
                // Binding this row assumes state.mode is set.
                holder.itemView.setOnClickListener(SearchClickListener(listener, state.query, state.mode!!))
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return when (getItemViewType(position)) {
            // Shifting the dialog id into the high 32 bits keeps it apart from message ids. For
            // example, dialog 5 becomes 21474836480 while message 5 stays 5; the load-more and
            // placeholder rows use the fixed negatives -1 and -2.
            VIEW_TYPE_DIALOG -> getDialog(position).id.toLong() shl 32
            VIEW_TYPE_MSG -> getMsg(position).vkId.toLong()
            VIEW_TYPE_LOAD_MORE -> -1L
            VIEW_TYPE_PLACEHOLDER -> -2L
            else -> throw IllegalStateException("Unknown itemViewType")
        }
    }

    private fun isCacheSource() = state.source == Source.CACHE
    private fun getDialog(position: Int): Dialog = state.dialogs[toListIndex(position)]

    private fun getMsg(position: Int): Msg {
        // Messages follow the dialogs, so the dialog count is subtracted. With a cache placeholder
        // and 2 dialogs, position 3 becomes list index 2 and then msgs[0].
        val index = toListIndex(position) - state.dialogs.size
        return state.msgs[index]
    }

    override fun getItemViewType(position: Int): Int {
        val i = toListIndex(position)
        return when {
            // The placeholder check uses the raw position and runs first, so position 0 is never
            // treated as a dialog for cache results.
            isCacheSource() && position == 0 -> VIEW_TYPE_PLACEHOLDER
            i < state.dialogs.size -> VIEW_TYPE_DIALOG
            // Any index past both lists is the load-more row, which exists only when getItemCount
            // has added one for showMessages being false.
            i - state.dialogs.size < state.msgs.size -> VIEW_TYPE_MSG
            else -> VIEW_TYPE_LOAD_MORE
        }
    }

    /**
     * For example, 2 dialogs, 3 messages, showMessages false and a CACHE source give 2 + 3 + 1 + 1
     * = 7 rows: the placeholder, 2 dialogs, 3 messages and load-more.
     */
    override fun getItemCount(): Int {
        return state.dialogs.size +
                state.msgs.size +
                (!state.showMessages).toInt() +
                isCacheSource().toInt()
    }

    /**
     * For cache results the placeholder takes position 0, shifting every other row down by one.
     */
    private fun toListIndex(position: Int) = position - isCacheSource().toInt()

    companion object {
        private const val VIEW_TYPE_DIALOG = 0
        private const val VIEW_TYPE_MSG = 1
        private const val VIEW_TYPE_LOAD_MORE = 2
        private const val VIEW_TYPE_PLACEHOLDER = 3
    }

    private class DialogClickListener(
        private val adapter: SearchAdapter,
        private val dialog: Dialog,
        private val position: Int
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The dialog and position are captured at bind time, but the profiles are read from
            // the adapter's state at the moment of the click.
            adapter.listener?.onDialogMessageClick(dialog, adapter.state.peerState, position)
        }
    }

    private class MsgClickListener(
        private val adapter: SearchAdapter,
        private val dialog: Dialog,
        private val msg: Msg,
        private val position: Int
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Passes the message's vkId along with its dialog, both captured when the row was
            // bound.
            adapter.listener?.onDialogClick(dialog, msg.vkId, position)
        }
    }
}
