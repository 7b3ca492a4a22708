/*
 * Holds the query for one page of dialogs: the peer to start from, an optional id filter and a
 * page size that defaults to 20. The companion factories set the start peer and the limit, while
 * setDialogIds wraps the ids in an IntArraySet and returns this so calls can be chained.
 */
package com.vk.im.ui.components.dialogs_list

import com.vk.im.engine.models.Peer
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntSet
import com.vk.im.engine.utils.collection.emptyIntSet

class DialogsListParams {
    var since: Peer = Peer.empty()
    var dialogIds: IntSet = emptyIntSet()
        /**
         * Only setDialogIds assigns the filter, so the field holds either the initial empty set or
         * an IntArraySet.
         */
        private set
    var limit: Int = 20

    fun setDialogIds(dialogIds: IntCollection): DialogsListParams {
        this.dialogIds = IntArraySet(dialogIds)
        return this
    }

    override fun toString(): String {
        return "since=" + this.since +
                ", dialogIds=" + dialogIds +
                ", limit=" + limit
    }

    companion object {
        @JvmStatic
        fun newWithLimit(limit: Int): DialogsListParams {
            return create(Peer.empty(), limit)
        }

        @JvmStatic
        fun create(since: Peer, limit: Int): DialogsListParams {
            val params = DialogsListParams()
            params.since = since
            params.limit = limit
            return params
        }
    }
}
