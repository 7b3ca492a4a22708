/*
 * Adapts an EntryList to a RecyclerView of message entries, with stable ids from ItemIdCalculator.
 * Setters store shared state (member, dialog, profiles, counters, listeners, highlight), and most
 * of them redraw everything with notifyDataSetChanged. Each bind copies this state, plus the
 * neighbouring entries, into a new MsgListItem for the holder. Audio, sticker, profile and counter
 * updates go straight to every tracked holder without a rebind, and the stored value reaches
 * holders that are bound later.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.ViewGroup

import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntSet
import com.vk.im.engine.utils.collection.emptyIntSet
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.MsgTextViewHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.AdapterEntry
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.utils.WeakViewHolderSet
import com.vk.im.ui.views.image_zhukov.ZhukovPool
import com.vk.im.ui.views.span.OnSpanClickListener
import com.vk.im.ui.views.span.SpanClickAction
import com.vk.im.ui.views.sticker.StickerAnimationState

class MsgListAdapter(
        private val context: Context,
        inflater: LayoutInflater
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Audio
    private var audioTrack: AudioTrack? = null
    private var audioMsgTrack: AudioMsgTrack? = null

    private var stickerState = StickerAnimationState.PLAY

    /**
     * Receives clicks from item views; while it is null, clicks reach no one.
     */
    private var listener: AdapterListener? = null

    /**
     * Starts at -1 and is copied into every bind.
     */
    private var highlightedPosition = -1
    private var actionHandler: StickerAnimationLoader? = null
    private var mentionListener: OnSpanClickListener? = null
    private var linkListener: SpanClickAction? = null
    
    // Image Loader
    private val imageLoader = ZhukovPool()

    private val entryViewFactory = MsgViewHolderFactory(context, inflater, imageLoader)
    private val idCalculator = ItemIdCalculator()
    /**
     * Every holder created here is added to this set, and the push-style updates below loop over
     * its viewHolders.
     */
    private val holders = WeakViewHolderSet<BaseMsgHolder>()

    // States
    private var member = Member()
    private var dialog = Dialog()
    private var entries = EntryList()
    private var profiles = Profiles()
    private var leftCounts = SparseIntArray()
    private var rightCounts = SparseIntArray()
    private var entryCollection: IntSet = emptyIntSet()

    init {
        // Ids come from getItemId, which ItemIdCalculator derives from entry content, so
        // RecyclerView can match items across notifyDataSetChanged.
        setHasStableIds(true)
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position].viewType
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = entryViewFactory.createViewHolder(group, viewType)

        // The position is read at click time, because the holder may now show a different entry;
        // entries without a message ignore the click.
        holder.itemView.setOnClickListener {
            val entry = getEntryAt(holder.adapterPosition)
            if (entry != null) {
                val msg = entry.msg ?: return@setOnClickListener
                val localId = msg.localId
                listener?.onMsgClick(localId)
            }
        }

        holder.itemView.setOnLongClickListener {
            val entry = getEntryAt(holder.adapterPosition)
            if (entry != null) {
                // Always returns true, so the long press counts as consumed even when no message
                // or listener handled it.
                val msg = entry.msg ?: return@setOnLongClickListener true
                val localId = msg.localId
                listener?.onMsgLongClick(localId)
            }
            true
        }

        holders.add(holder)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as BaseMsgHolder
        // Builds a fresh argument object for each bind, carrying the entries before and after this
        // position along with the entry itself.
        val args = MsgListItem()
        args.prevEntry = entries.getOrNull(position - 1)
        args.entry = entries[position]
        args.nextEntry = entries.getOrNull(position + 1)
        args.actionHandler = actionHandler
        args.mentionListener = mentionListener
        args.linkListener = linkListener
        args.listener = listener

        args.member = member
        args.dialog = dialog
        args.profiles = profiles
        args.scopeDate = entries.scopeDate
        args.entryCollection = entryCollection
        
        args.leftCounts = leftCounts
        args.rightCounts = rightCounts
        
        args.audioTrack = audioTrack
        args.audioMsgTrack = audioMsgTrack
        args.stickerState = stickerState
        args.highlightedPosition = highlightedPosition
        vh.bind(args)
    }

    override fun getItemId(position: Int): Long {
        return idCalculator.getEntryId(entries, position)
    }

    override fun getItemCount(): Int {
        return entries.size()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Drops all tracked holders once the adapter leaves its RecyclerView, so later push
        // updates reach none of them.
        holders.clear()
    }

    fun getLastEntry(): AdapterEntry? {
        return entries.getOrNull(entries.lastIndex())
    }

    fun getEntryAt(position: Int): AdapterEntry? {
        return entries.getOrNull(position)
    }

    fun getEntryMsgId(position: Int): Long {
        return entries[position].scopeDate
    }

    /**
     * Scans from the last position backward, recomputing each id, and returns the highest matching
     * position or -1. Each id computation can itself walk back through a message group.
     */
    fun findPositionById(id: Long): Int {
        for (i in entries.size() - 1 downTo 0) {
            if (id == getItemId(i)) {
                return i
            }
        }
        return -1
    }

    fun isLastPosition(position: Int): Boolean {
        return position == itemCount - 1
    }

    fun setListener(listener: AdapterListener?) {
        this.listener = listener
        // Rebinds everything, because holders receive the listener only through their bind
        // arguments.
        notifyDataSetChanged()
    }

    fun setMember(member: Member) {
        // Rebinds only when the new member is not equal to the stored one.
        if (this.member != member) {
            this.member = member
            notifyDataSetChanged()
        }
    }

    fun setDialog(dialog: Dialog?) {
        // The comparison uses the argument as given, before a null is replaced by a new empty
        // Dialog.
        if (this.dialog != dialog) {
            this.dialog = dialog ?: Dialog()
            notifyDataSetChanged()
        }
    }

    fun setActionHandler(actionHandler: StickerAnimationLoader?) {
        // No rebind happens here, so holders see the new handler only on their next bind.
        this.actionHandler = actionHandler
    }

    fun setMentionListener(mentionListener: OnSpanClickListener?) {
        this.mentionListener = mentionListener
        notifyDataSetChanged()
    }

    fun setLinkListener(linkListener: SpanClickAction?) {
        this.linkListener = linkListener
        notifyDataSetChanged()
    }

    fun setEntries(entries: EntryList) {
        // The list is stored by reference and every item is rebound.
        this.entries = entries
        notifyDataSetChanged()
    }

    fun setHighlightedPosition(position: Int) {
        this.highlightedPosition = position
        notifyDataSetChanged()
    }

    fun setProfiles(profiles: Profiles) {
        this.profiles = profiles
        notifyDataSetChanged()
    }

    fun setEntryCollection(entryCollection: IntSet) {
        this.entryCollection = entryCollection
        notifyDataSetChanged()
    }

    fun setCounts(leftCounts: SparseIntArray, rightCounts: SparseIntArray) {
        this.leftCounts = leftCounts
        this.rightCounts = rightCounts
        notifyDataSetChanged()
    }

    fun setAudioTrack(audioTrack: AudioTrack?) {
        // Pushed to the tracked holders directly without a rebind; the stored track reaches
        // holders bound later through their arguments.
        this.audioTrack = audioTrack
        for (holder in holders.viewHolders) {
            holder.onAudioTrackChanged(audioTrack)
        }
    }

    fun setAudioMsgTrack(audioMsgTrack: AudioMsgTrack?) {
        this.audioMsgTrack = audioMsgTrack
        for (holder in holders.viewHolders) {
            holder.onAudioMsgTrackChanged(audioMsgTrack)
        }
    }

    fun setStickerState(state: StickerAnimationState) {
        // An unchanged state is ignored, while refreshStickers resends the current state
        // unconditionally.
        if (stickerState != state) {
            stickerState = state
            for (holder in holders.viewHolders) {
                holder.onStickerStateChanged(state)
            }
        }
    }

    fun refreshStickers() {
        for (holder in holders.viewHolders) {
            holder.onStickerStateChanged(stickerState)
        }
    }

    /**
     * Only MsgTextViewHolder items that still have a position are rebound, each with its own
     * notifyItemChanged.
     */
    fun refreshAllVisible() {
        for (holder in holders.viewHolders) {
            if (holder is MsgTextViewHolder) {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    notifyItemChanged(pos)
                }
            }
        }
    }

    fun releaseHolders() {
        for (holder in holders.viewHolders) {
            holder.release()
        }
    }

    fun bindUsers(ids: IntCollection) {
        // Ids not found in the current profiles are skipped, so setProfiles must run first for new
        // data to be pushed. Every tracked holder receives each user that is found.
        ids.forEach {
            val user = profiles.users.get(it)
            if (user != null) {
                for (holder in holders.viewHolders) {
                    holder.onUserChanged(user)
                }
            }
        }
    }

    fun bindEmails(ids: IntCollection) {
        ids.forEach {
            val email = profiles.emails.get(it)
            if (email != null) {
                for (holder in holders.viewHolders) {
                    holder.onEmailChanged(email)
                }
            }
        }
    }

    fun bindGroups(ids: IntCollection) {
        ids.forEach {
            val group = profiles.groups.get(it)
            if (group != null) {
                for (holder in holders.viewHolders) {
                    holder.onGroupChanged(group)
                }
            }
        }
    }

    fun onCounterLeft(position: Int) {
        // A missing counter entry reads as 0 on the left and 1 on the right.
        val left = leftCounts.get(position, 0)
        val right = rightCounts.get(position, 1)
        for (holder in holders.viewHolders) {
            holder.onCounterChanged(position, left, right)
        }
    }

    fun onCounterRight(position: Int) {
        // Unlike onCounterLeft, this reads no counts; holders receive only the position.
        for (holder in holders.viewHolders) {
            holder.onCounterRight(position)
        }
    }

    fun setHolderSelected(position: Int, selected: Boolean) {
        for (holder in holders.viewHolders) {
            // Only a MsgTextViewHolder at exactly this adapter position changes; other holder
            // types are ignored.
            if (holder.adapterPosition == position) {
                (holder as? MsgTextViewHolder)?.setTextVisible(selected)
            }
        }
    }
}
