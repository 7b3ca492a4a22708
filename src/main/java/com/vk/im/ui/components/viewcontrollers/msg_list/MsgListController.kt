/*
 * Drives a RecyclerView of chat entries: it wires the adapter, layout manager, decorations and
 * scroll listeners, and shows a progress or empty view depending on what setEntries receives.
 * Changes in the visible range become calls on the MsgListView held in callback. The host calls
 * attach to start scroll-driven work and detach to undo it, then release once at the end. Pending
 * Handler work is keyed by two tokens so each kind can be canceled on its own. Scroll requests go
 * through scrollToAnchor, which remembers the target in scrollAnchor until the next scroll event
 * clears it. Message menus open popups whose results are sent back to the callback.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.support.annotation.Px
import android.support.annotation.UiThread
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.setTopMargin
import com.vk.core.util.Screen
import com.vk.core.util.ThrowableUtils
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.internal.scroll.RecyclerScrollListener
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.attaches.AttachLabeled as WithCacheUrl
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.MessageIdUtils
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntSet
import com.vk.im.ui.R
import com.vk.im.ui.analytics.MsgActionTracker
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListAdapter
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList
import com.vk.im.ui.components.viewcontrollers.msg_list.scroll.ListPositionHelper
import com.vk.im.ui.components.viewcontrollers.msg_list.scroll.ScrollTracker
import com.vk.im.ui.components.viewcontrollers.msg_list.scroll.StickyDateController
import com.vk.im.ui.components.viewcontrollers.msg_list.scroll_to_bottom.ScrollToBottomPresenter
import com.vk.im.ui.components.viewcontrollers.popup.PopupControllers
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.utils.BroadcastRegistrar
import com.vk.im.ui.utils.decoration.HideOnScrollListener
import com.vk.im.ui.utils.decoration.ItemSpacingDecoration
import com.vk.im.ui.utils.decoration.RecycledPool
import com.vk.im.ui.utils.decoration.VisibleRangeListener
import com.vk.im.ui.views.EmptyViewForList
import com.vk.im.ui.views.ScrollToBottomView
import com.vk.im.ui.views.span.OnSpanClickListener
import com.vk.im.ui.views.span.SpanClickAction
import com.vk.im.ui.views.sticker.StickerAnimationState

@UiThread
class MsgListController(inflater: LayoutInflater,
                        parent: ViewGroup,
                        private val stbEnabled: Boolean) {

    private companion object {
        /**
         * Used only as Handler tokens: removeCallbacksAndMessages(updateToken) or (scrollToken)
         * drops just that kind of pending Runnable, while release passes null to drop everything.
         */
        val updateToken = Any()
        val scrollToken = Any()
    }

    fun showNotification(id: NotifyId) {
        // When notifications are turned off through setNotifyEnabled the id is dropped, but
        // showError below reports regardless of that flag.
        if (notifyEnabled) ErrorReporter.show(id)
    }

    fun showError(e: Throwable) {
        ErrorReporter.show(e)
    }

    private val context = parent.context
    private val handler = Handler()
    /**
     * The receiver's callback refreshes every visible holder, so date labels are redrawn when the
     * registrar fires; it is registered at the end of init and unregistered in release.
     */
    private val dateHelper = BroadcastRegistrar(context, { invalidateDate() })
    /**
     * Properties initialize in declaration order, so the layout is inflated here before the
     * findViewById lookups below can run.
     */
    val view = inflater.inflate(R.layout.vkim_msg_list, parent, false)!!

    private val recyclerView = view.findViewById<RecyclerView>(R.id.list)
    private val progressView = view.findViewById<View>(R.id.progress)
    private val emptyView = view.findViewById<EmptyViewForList>(R.id.empty)
    private val stickyDateView = view.findViewById<View>(R.id.msg_list_sticky_date)
    private val scrollToBottomView = view.findViewById<ScrollToBottomView>(R.id.stb)

    private val adapter = MsgListAdapter(context, inflater)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    /**
     * Only the last argument, 12dp, is set at construction; the top spacing is set later by
     * setTopPadding.
     */
    private val spacing = ItemSpacingDecoration(0, 0, 0, Screen.dpToPx(12))
    private val itemDecoration = ItemDecorationImpl(adapter)
    private val itemAnimator = MsgItemAnimator()
    private val scrollCallback = ScrollCallbackImpl()

    private val scrollPager = HideOnScrollListener(context, true, false)
    private val dateScrollListener = MsgListScrollListener(this)
    private val scrollListener = ScrollStateListener()

    private val stateView = StickyDateController(view)
    private val scrollHelper = ListPositionHelper(recyclerView, layoutManager, adapter)
    /**
     * Enabled only while the controller is both attached and active; see setActive and attach.
     */
    private val stickyController = ScrollTracker(recyclerView, stateView, scrollHelper)
    private val scrollToBottomController = ScrollToBottomPresenter(scrollToBottomView, Screen.dpToPx(60), StbCallback())

    private val popupController = PopupControllers(context)

    private var stickersEnabled = true
    private var stickersPaused = false
    private var attached = false
    private var visible = false
    private var playbackController: RecyclerScrollListener? = null
    private var dialog: Dialog? = null
    private var entries: EntryList? = null

    var callback: MsgListView? = null
    private var dateOffset = 0
    /**
     * Set by scrollToAnchor and cleared by ScrollStateListener on the next onScrolled, so it
     * describes a requested position that the list may not have laid out yet.
     */
    private var scrollAnchor: ScrollParams2? = null
    private var topPadding = 0
    private var notifyEnabled = true

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.setRecycledViewPool(RecycledPool())
        recyclerView.addItemDecoration(spacing)
        recyclerView.addItemDecoration(itemDecoration)
        // Added once here and never removed in detach, so scrollAnchor is cleared on every scroll
        // even while detached.
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.adapter = adapter

        adapter.setListener(MsgListCallbacks(this))

        if (stbEnabled) {
            scrollToBottomController.attach(recyclerView)
        }

        // Passing false makes the layout manager's stackFromEnd true, because setStackFromEnd
        // stores the negated value.
        setStackFromEnd(false)
        setEmptyText(context.getString(R.string.vkim_msg_list_empty))
        // Guarantees entries is non-null from here on; later code dereferences it with !! and
        // relies on this call having run.
        setEntries(null, null)
        // topPadding is still 0, so this call returns without touching the spacing; a later
        // nonzero value is what applies it.
        setTopPadding(topPadding)
        dateHelper.register()
    }

    /**
     * Actually reverse the stack
     */
    /** While the list waits for its first entries, the progress shows as long as messages are on their way. */
    fun setLoadingFlag(loading: Boolean) {
        // Only acts while the list has no entries and the empty view is hidden, so a shown empty
        // view or loaded entries keep the progress view as it is.
        if (entries!!.isEmpty() && emptyView.visibility != View.VISIBLE) progressView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** The scroll-to-bottom button shows only while the bottom of the chat (the write bar) does. */
    fun setBottomVisible(visible: Boolean) {
        scrollToBottomView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setNotifyEnabled(enabled: Boolean) {
        notifyEnabled = enabled
    }

    fun setStackFromEnd(value: Boolean) {
        // The layout manager receives the negation of value: setStackFromEnd(true) sets
        // stackFromEnd to false, and false sets it to true.
        layoutManager.stackFromEnd = !value
    }

    fun setEmptyText(message: CharSequence) {
        emptyView.setText(message)
    }

    fun setActive(active: Boolean) {
        visible = active
        // The sticky date tracker runs only when both flags hold; attach and detach also toggle
        // it, attach using visible alone.
        stickyController.setEnabled(attached && visible)
    }

    fun setStickerLoader(instance: StickerAnimationLoader) {
        adapter.setActionHandler(instance)
    }

    fun setStickersEnabled(enabled: Boolean) {
        stickersEnabled = enabled
        updateStickerState()
    }

    fun setStickersPaused(paused: Boolean) {
        stickersPaused = paused
        updateStickerState()
    }

    fun setPlaybackController(controller: RecyclerScrollListener?) {
        playbackController = controller
        // Gives the playback listener a way to read a label for each adapter position; release
        // sets it back to null.
        controller?.titleProvider = CacheUrlProvider()
    }

    fun setSpanClickListener(listener: OnSpanClickListener?) {
        adapter.setMentionListener(listener)
    }

    fun setSpanClickAction(action: SpanClickAction?) {
        adapter.setLinkListener(action)
    }

    /**
     * Registers the three scroll listeners that detach removes, resumes stickers, refreshes
     * visible holders, and queues a release of holders and a range update. scheduleUpdate gets
     * this controller as the origin value that later reaches onObjectScrolled.
     */
    fun attach() {
        attached = true
        recyclerView.itemAnimator = itemAnimator
        recyclerView.addOnScrollListener(scrollCallback)
        recyclerView.addOnScrollListener(scrollPager)
        recyclerView.addOnScrollListener(dateScrollListener)
        stickyController.setEnabled(visible)
        setStickersPaused(false)
        playbackController?.attachTo(recyclerView)
        adapter.refreshAllVisible()
        scheduleScrollSave()
        scheduleUpdate(this)
    }

    fun detach() {
        recyclerView.itemAnimator = null
        recyclerView.removeOnScrollListener(scrollCallback)
        recyclerView.removeOnScrollListener(scrollPager)
        recyclerView.removeOnScrollListener(dateScrollListener)
        stickyController.setEnabled(false)
        // Called before the listeners are gone, so the scroll-to-bottom presenter is left in its
        // at-bottom state while detached.
        scrollToBottomController.onBottomReached()
        setStickersPaused(true)
        playbackController?.detachFrom(recyclerView)
        // Drops only pending holder releases and, through cancelUpdate, pending range updates;
        // tokens of other posts are untouched.
        handler.removeCallbacksAndMessages(scrollToken)
        cancelUpdate()
        attached = false
    }

    fun pauseStb() {
        scrollToBottomController.markItemsAdded()
    }

    fun release() {
        dateHelper.unregister()
        // Clearing the adapter lets the RecyclerView detach it; the handler is then emptied with a
        // null token so no queued Runnable touches the adapter afterward.
        recyclerView.adapter = null
        handler.removeCallbacksAndMessages(null)
        if (stbEnabled) {
            scrollToBottomController.detach(recyclerView)
        }
        playbackController?.titleProvider = null
        popupController.release()
    }

    fun setEntries(from: Any?, entries: EntryList?) {
        // Null means still loading: an empty placeholder list is shown with the progress view and
        // no empty view.
        if (entries == null) {
            val dummy = EntryList()
            this.entries = dummy
            progressView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            adapter.setEntries(dummy)
            scrollToBottomController.refreshState()
        } else if (entries.isEmpty()) {
            val dummy = EntryList()
            this.entries = dummy
            progressView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            adapter.setEntries(dummy)
            scrollToBottomController.refreshState()
        } else {
            this.entries = entries
            progressView.visibility = View.GONE
            emptyView.visibility = View.GONE
            adapter.setEntries(entries)
            // Scroll-driven work is queued only while attached; when detached, attach queues it
            // later instead.
            if (attached) {
                scheduleScrollSave()
                scheduleUpdate(from)
            }
        }
    }

    fun setTopPadding(@Px padding: Int) {
        if (topPadding != padding) {
            topPadding = padding
            // Top spacing is always 4dp plus the padding, e.g. a 48px padding on a 2x screen gives
            // 8 + 48 = 56px; the sticky date view is shifted by the same padding.
            spacing.setTop(Screen.dpToPx(4) + padding)
            recyclerView.invalidateItemDecorations()

            stickyDateView.setTopMargin(padding)
            stickyController.resume()
        }
    }

    fun setDateOffset(@Px offset: Int) {
        dateOffset = offset
    }

    fun setMember(member: Member) {
        adapter.setMember(member)
    }

    fun setDialog(dialog: Dialog?) {
        this.dialog = dialog
        adapter.setDialog(dialog)
        // A null dialog resets the unread counter shown by the scroll-to-bottom presenter to 0.
        scrollToBottomController.setUnreadCount(dialog?.countUnread ?: 0)
    }

    fun setProfiles(profiles: Profiles) {
        adapter.setProfiles(profiles)
    }

    fun addItems(items: IntCollection) {
        // Empty collections are ignored here and in the two methods below, so the adapter is not
        // asked to rebind for nothing.
        if (items.isNotEmpty()) adapter.bindUsers(items)
    }

    fun removeItems(items: IntCollection) {
        if (items.isNotEmpty()) adapter.bindEmails(items)
    }

    fun bindGroups(items: IntCollection) {
        if (items.isNotEmpty()) adapter.bindGroups(items)
    }

    fun setIds(ids: IntSet) {
        adapter.setEntryCollection(ids)
    }

    fun setIdMapping(cmidToVkid: SparseIntArray, vkidToCmid: SparseIntArray) {
        adapter.setCounts(cmidToVkid, vkidToCmid)
    }

    fun onCounterLeft(position: Int) {
        adapter.onCounterLeft(position)
    }

    fun onCounterRight(position: Int) {
        adapter.onCounterRight(position)
    }

    fun setAudioTrack(track: AudioTrack?) {
        adapter.setAudioTrack(track)
    }

    fun setAudioMsgTrack(track: AudioMsgTrack?) {
        adapter.setAudioMsgTrack(track)
    }

    private fun updateStickerState() {
        if (!stickersEnabled) {
            // Precedence is disabled, then paused, then playing: a disabled state wins even if
            // stickers are also unpaused.
            return adapter.setStickerState(StickerAnimationState.DISABLE)
        }
        if (stickersPaused) {
            return adapter.setStickerState(StickerAnimationState.PAUSE)
        }
        adapter.setStickerState(StickerAnimationState.PLAY)
    }

    fun resetAdapter() {
        adapter.refreshStickers()
    }

    internal fun invalidateDate() {
        adapter.refreshAllVisible()
    }

    fun findViewForPosition(position: Int): View? {
        // Each attached child's holder is asked in turn; the first non-null view wins, and
        // children without a BaseMsgHolder are skipped.
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val holder = recyclerView.findContainingViewHolder(child) as BaseMsgHolder?
            val view = holder?.findView(position)
            if (view != null) return view
        }
        return null
    }

    /**
     * Walks the visible range from bottom to top and returns the vkId of the first message whose
     * vkId exceeds msgId. With visible vkIds 5, 9, 12 top to bottom and msgId 8, it checks 12
     * first and returns 12. Returns -1 when nothing is laid out or no visible message qualifies.
     */
    fun findLastMsgIdAbove(msgId: Int): Int {
        val startPos = layoutManager.findFirstVisibleItemPosition()
        val endPos = layoutManager.findLastVisibleItemPosition()
        if (startPos == RecyclerView.NO_POSITION || endPos == RecyclerView.NO_POSITION) return -1
        for (i in endPos downTo startPos) {
            val entry = adapter.getEntryAt(i)!!
            if (entry.isMessage() && entry.msg!!.vkId > msgId) {
                return entry.msg!!.vkId
            }
        }
        return -1
    }

    fun isScrolledAway(): Boolean {
        // An empty list or a trailing typing entry counts as not scrolled away.
        val lastIsTyping = adapter.getLastEntry()?.isTypingType() ?: false
        if (adapter.itemCount == 0 || lastIsTyping) return false
        val anchor = scrollAnchor
        // A pending anchor on the last position means the list is heading to the bottom, so it is
        // not treated as scrolled away even before layout catches up.
        if (anchor != null) {
            val position = adapter.findPositionById(anchor.id)
            if (adapter.isLastPosition(position)) return false
        }
        val position = layoutManager.findLastVisibleItemPosition()
        return !adapter.isLastPosition(position)
    }

    fun getScrollAnchor(): ScrollParams2? {
        val startPos = layoutManager.findFirstVisibleItemPosition()
        val endPos = layoutManager.findLastVisibleItemPosition()
        if (startPos == RecyclerView.NO_POSITION || endPos == RecyclerView.NO_POSITION) return null
        // A pending anchor from scrollToAnchor is returned as is, so a save taken before the next
        // scroll event keeps the requested target.
        scrollAnchor?.let { return it }
        // Otherwise the bottom-most visible message is used, and its decorated top becomes the
        // offset for restoring it later.
        for (i in endPos downTo startPos) {
            val entry = adapter.getEntryAt(i)
            if (entry != null && entry.isMessage()) {
                val id = adapter.getItemId(i)
                val view = layoutManager.getDecoratedTop(layoutManager.findViewByPosition(i)!!)
                return ScrollParams2(id, view, false)
            }
        }
        return null
    }

    fun scrollToAnchor(anchor: ScrollParams2?) {
        // Ids are looked up in the current adapter, so an anchor whose entry is gone is ignored
        // and scrollAnchor keeps its previous value.
        if (anchor == null || entries!!.isEmpty()) return
        val position = adapter.findPositionById(anchor.id)
        if (position >= 0) {
            scrollAnchor = anchor
            // Stopping a fling first keeps the running scroll from moving the list away from the
            // requested position.
            if (anchor.stopScroll) {
                recyclerView.stopScroll()
            }
            layoutManager.scrollToPositionWithOffset(position, anchor.offsetY)
        }
    }

    fun scrollToMsg(vkid: Int) {
        val pos = entries!!.indexOfFirstMsgFrom(vkid)
        if (pos >= 0) {
            // The date offset is used as the pixel offset so the target message sits below the
            // sticky date.
            scrollToAnchor(ScrollParams2(adapter.getItemId(pos), dateOffset, true))
        }
    }

    fun scrollToDialogUnread() {
        // Requires a dialog set through setDialog; the lookup is done against the current entries.
        val pos = entries!!.findLastUnreadIndex(dialog!!)
        if (pos >= 0) {
            scrollToAnchor(ScrollParams2(adapter.getItemId(pos), dateOffset, true))
        }
    }

    fun scrollToStart() {
        if (entries!!.isEmpty()) return
        scrollToAnchor(ScrollParams2(adapter.getItemId(0), 0, true))
    }

    fun scrollToEnd() {
        if (entries!!.isEmpty()) return
        // Int.MIN_VALUE is passed on as the offset for the last item.
        scrollToAnchor(ScrollParams2(adapter.getItemId(adapter.itemCount - 1), Int.MIN_VALUE, true))
    }

    fun showMsgActions(msg: Msg,
                       actions: List<MsgAction>,
                       deleteForAllAvailable: Boolean,
                       deleteForAllChecked: Boolean) {
        MsgActionTracker.markStarted()
        popupController.docPopup.showActionList(actions, {
            // Delete, spam, pin and unpin open a second popup defined below; every other action
            // goes straight to the callback.
            when (it) {
                MsgAction.DELETE -> showSelectionConfirm(msg, deleteForAllAvailable, deleteForAllChecked, null)
                MsgAction.SPAM -> showMsgForward(msg)
                MsgAction.PIN -> onMsgSelected(msg)
                MsgAction.UNPIN -> showMsgMenu(msg)
                else -> callback?.onMsgAction(it, msg)
            }
        }, {
            // Runs when the action list is dismissed without a choice.
            MsgActionTracker.trackCanceled()
        })
    }

    fun onMsgSelected(msg: Msg) {
        popupController.photoPopup.showAttachDialog({ callback?.onMsgClick(msg) })
    }

    fun showPendingLoader(as_popup: Boolean) {
        popupController.photoPopup.showAttachProgress({ callback?.onStart() }, as_popup)
    }

    fun hidePopup() {
        popupController.photoPopup.hideAttachProgress()
    }

    fun showMsgMenu(msg: Msg) {
        popupController.photoPopup.showDetachDialog({ callback?.onMsgLongClick(msg) })
    }
    
    fun showBottomPopup(showViews: Boolean) {
        popupController.photoPopup.showDetachProgress({ callback?.onStop() }, showViews)
    }

    fun dismissPopup() {
        popupController.photoPopup.hideDetachProgress()
    }

    fun showSelectionConfirm(msg: Msg,
                             deleteForAllAvailable: Boolean,
                             deleteForAllChecked: Boolean, onDone: (() -> Unit)?) {
        // The count argument is 1 because a single message is deleted; the chosen flag is sent to
        // onMsgSelect before the optional onDone runs.
        popupController.docPopup.showDeleteConfirm(1, deleteForAllAvailable, deleteForAllChecked, {
            callback?.onMsgSelect(msg, it)
            onDone?.invoke()
        })
    }

    fun onNavigateBack() {
        popupController.docPopup.showDeleteProgress({ callback?.onPause() })
    }

    fun cancelPopup() {
        popupController.docPopup.dismissDeleteProgress()
    }

    fun showMsgForward(msg: Msg) {
        popupController.docPopup.showSpamConfirm(1, { callback?.onMsgReply(msg) })
    }

    fun showFooter() {
        popupController.docPopup.showSpamProgress({ callback?.onDestroy() })
    }

    fun hideFooter() {
        popupController.docPopup.dismissSpamProgress()
    }

    private fun scheduleScrollSave() {
        // Does nothing without a callback; otherwise any earlier pending holder release is
        // dropped, so only the newest one runs.
        val callback = callback ?: return
        handler.removeCallbacksAndMessages(scrollToken)
        val call = Runnable { adapter.releaseHolders() }
        val now = SystemClock.uptimeMillis()
        // The delay in milliseconds equals whatever callback.getDialogId() returns.
        handler.postAtTime(call, scrollToken, now + callback.getDialogId())
    }

    private fun cancelUpdate() {
        handler.removeCallbacksAndMessages(updateToken)
    }

    private fun scheduleUpdate(
            from: Any?
    ) {
        // Dropping the earlier pending update means several setEntries calls before the next
        // looper pass produce one onDataChanged, carrying the latest origin value.
        cancelUpdate()
        val call = Runnable { onDataChanged(from) }
        val now = SystemClock.uptimeMillis()
        // Posting at the current uptime runs the update on the next looper pass, after the adapter
        // has taken the new entries and the list has had a chance to lay out.
        handler.postAtTime(call, updateToken, now)
    }

    private fun onDataChanged(
            from: Any?
    ) {
        val startPos = layoutManager.findFirstVisibleItemPosition()
        val endPos = layoutManager.findLastVisibleItemPosition()
        val total = layoutManager.itemCount

        // Before the first layout both positions are NO_POSITION, and no range work is done.
        if (startPos != RecyclerView.NO_POSITION && endPos != RecyclerView.NO_POSITION) {
            invalidateRange(from, startPos, endPos, total)
        }
    }

    private inner class CacheUrlProvider
        : RecyclerScrollListener.TitleProvider {

        override fun titleFor(position: Int): String? {
            if (position < 0 || position >= entries!!.size())
                return null

            val entry = entries!![position]!!
            // Only these three view types can have a label; every other entry yields null.
            if (entry.viewType != 68 &&
                    entry.viewType != 67 &&
                    entry.viewType != 77) {
                return null
            }
            val attach = entry.attach
            // AttachLabeled is imported under the alias WithCacheUrl; attaches of other types
            // yield null.
            return if (attach !is WithCacheUrl) null else attach.label
        }
    }

    private inner class StbCallback : ScrollToBottomPresenter.ListState {

        override fun scrollToBottom() {
            callback?.onObjectClick("StbView")
        }

        override fun isAtPosition(position: Int): Boolean {
            // Guards the list lookups below: an empty list or an out-of-range position never
            // counts as at the bottom.
            if (entries!!.isEmpty() || position < 0 || position >= entries!!.size()) return false
            // True when the nearest message at or before position is the same as the nearest
            // message at or before the last entry. Positions after the last message, such as a
            // trailing typing entry, therefore count as at the bottom.
            return with(MessageIdUtils) { entries!!.findMsgAtOrBefore(entries!!.size() - 1).sameId(
                    entries!!.findMsgAtOrBefore(position)) }
        }

        override val unreadCount: Int
            get() = dialog?.countUnread ?: 0
    }

    private inner class ScrollCallbackImpl : VisibleRangeListener() {
        /**
         * Built once and passed as the origin value for every scroll-driven range update.
         */
        private val causation = ThrowableUtils.wrapMessage("OnScroll")
        override fun onVisibleRangeChanged(firstVisiblePosition: Int, lastVisiblePosition: Int, itemsCount: Int) {
            invalidateRange(causation, firstVisiblePosition, lastVisiblePosition, itemsCount)
        }
    }

    private fun invalidateRange(from: Any?, start: Int, end: Int, size: Int) {
        // Positions outside the current entries are logged and skipped; this happens when the
        // layout still reflects an older, longer list.
        if (start < 0 || start >= entries!!.size() || end < 0 || end >= entries!!.size()) {
            callback?.getLogger()?.debug("Invalidate range with invalid params [fvp=$start, lvp=$end")
            return
        }
        // Whatever message the finder returns for this range is handed to onMsgForward; null means
        // nothing is reported.
        val msg = MessageFinder.findMessageAbove(layoutManager, recyclerView, entries!!, start, end)
        if (msg != null && callback != null) {
            callback!!.onMsgForward(msg)
        }
        // Notify when the visible range comes close to the first or last loaded entry
        if (start - 18 <= 0) {
            val first = entries!![0]!!
            if (first.viewType == 3 && callback != null) {
                // Only an edge entry of view type 3 triggers the call, passing along its direction
                // and the origin value unchanged.
                callback!!.onObjectScrolled(from!!, first.direction)
            }
        }
        if (end + 18 >= size) {
            val last = entries!![entries!!.size() - 1]!!
            if (last.viewType == 3 && callback != null) {
                callback!!.onObjectScrolled(from!!, last.direction)
            }
        }
    }

    fun updateEntry(id: Int) {
        adapter.setHighlightedPosition(id)
    }

    private inner class ScrollStateListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Any scroll, user or programmatic, ends the pending anchor, so later queries read
            // real positions again.
            scrollAnchor = null
        }
    }
}
