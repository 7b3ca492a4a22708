/*
 * Holds the accumulated results of a message search: dialog and message lists, a dialog lookup by
 * id, profiles and text snippets, together with the query, mode and source that produced them. New
 * result pages arrive as other SearchState instances and are folded in through mergeFrom, which
 * clears everything when the query changed and widens the mode to ALL when sections of different
 * modes are combined. copyPeersOnly and copyMessagesOnly split a state into a single-section view
 * that keeps the dialog lookup and profiles.
 */
package com.vk.im.ui.components.msg_search

import android.util.SparseArray
import com.vk.core.extensions.putAll
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg

class SearchState(
    val dialogs: MutableList<Dialog> = ArrayList(),
    val msgs: MutableList<Msg> = ArrayList(),
    val dialogsById: SparseArray<Dialog> = SparseArray<Dialog>(),
    val peerState: Profiles = Profiles(),
    var member: Member = Member(),
    var query: String = "",
    var showMessages: Boolean = true,
    var showPeers: Boolean = true,
    var mode: SearchMode? = null,
    var source: Source = Source.NETWORK
) {

    /**
     * The setter is private, so only copyMessagesOnly replaces the map, and there it shares the
     * source state's map rather than copying it; other code can only change entries in place.
     */
    var snippets: SparseArray<CharSequence> = SparseArray()
        private set

    var isFullResultForMsgs: Boolean = true
    var isFullResultForPeers: Boolean = true


    /**
     * ALL counts as empty only when both lists are; a single-section mode checks its own list.
     */
    fun isEmptyFor(mode: SearchMode) = when(mode) {
        SearchMode.ALL -> msgs.isEmpty() && dialogs.isEmpty()
        SearchMode.MESSAGES -> msgs.isEmpty()
        SearchMode.PEERS -> dialogs.isEmpty()
    }

    /**
     * Picks the mode in this order: a changed query clears this state and adopts the other mode,
     * no mode yet adopts the other one, and differing modes become ALL. For example, MESSAGES
     * merged with PEERS on the same query gives ALL. The visibility flags are taken only for
     * sections the incoming state covers, and the query is assigned last because the comparison
     * above needs the old one.
     */
    fun mergeFrom(other: SearchState) {
        this.mode = when {
            query != other.query -> {
                clear()
                other.mode
            }
            mode == null -> other.mode
            mode != other.mode -> SearchMode.ALL
            else -> mode
        }
        this.source = other.source
        addAll(
            other.dialogs,
            other.peerState,
            other.dialogsById,
            other.msgs,
            other.snippets
        )
        if (other.includesMessages()) {
            showMessages = other.showMessages
        }
        if (other.includesPeers()) {
            showPeers = other.showPeers
        }
        this.member = other.member
        this.query = other.query
    }

    /**
     * showMessages, showPeers, source and the full-result flags are left as they are.
     */
    fun clear() {
        dialogs.clear()
        msgs.clear()
        dialogsById.clear()
        peerState.clear()
        snippets.clear()
        mode = null
        query = ""
        member = Member()
    }

    internal fun addAll(
        dialogs: Collection<Dialog>,
        peerState: Profiles,
        dialogsById: SparseArray<Dialog>,
        msgs: Collection<Msg>,
        snippets: SparseArray<CharSequence>
    ) {
        // сохраняем только те диалоги, которых не было в прошлый раз
        val dialogsToAdd = ArrayList(dialogs)
        // Incoming dialogs whose id is already in this list are dropped, so repeated pages do not
        // duplicate peers; this check scans the whole existing list for each incoming dialog.
        dialogsToAdd.removeAll { dialogsToAdd -> this.dialogs.indexOfFirst { it.id == dialogsToAdd.id } != -1 }
        this.dialogs.addAll(dialogsToAdd)

        this.peerState.mergeFrom(peerState)
        // Messages are appended without any id check, while dialogsById and snippets overwrite
        // entries that have the same key.
        this.dialogsById.putAll(dialogsById)
        this.msgs.addAll(msgs)
        this.snippets.putAll(snippets)
    }

    fun includesPeers() = mode == SearchMode.PEERS || mode == SearchMode.ALL
    fun includesMessages() = mode == SearchMode.MESSAGES || mode == SearchMode.ALL

    /**
     * The message list is empty and showMessages is forced to true, so an adapter that adds a
     * load-more row when showMessages is false shows none here. Snippets start empty.
     */
    fun copyPeersOnly() = SearchState(
        dialogs = ArrayList(dialogs),
        msgs = ArrayList(),
        dialogsById = SparseArray<Dialog>().putAll(dialogsById),
        peerState = peerState.copy(),
        member = member,
        query = query,
        showMessages = true,
        showPeers = showPeers,
        mode = mode,
        source = source
    )

    fun copyMessagesOnly() = SearchState(
        dialogs = ArrayList(),
        msgs = ArrayList(msgs),
        dialogsById = SparseArray<Dialog>().putAll(dialogsById),
        peerState = peerState.copy(),
        member = member,
        query = query,
        showMessages = showMessages,
        showPeers = true,
        mode = mode,
        source = source
    ).apply {
        // Shares the snippet map by reference, so later edits through either state are seen by
        // both.
        this.snippets = this@SearchState.snippets
    }


}
