/*
 * Holds the state of one observed dialog's message list and connects the messaging engine, a
 * MsgListController view and the audio players. observeDialog calls startObserving, which creates
 * two UiQueueTaskExecutor queues, subscribes to engine events on the main thread and queues
 * TaskLoadInit. stopObserving undoes this in reverse and resets all shared state. Load tasks and
 * event handlers write into stateHistory and then call notifyStateChanged or refreshView, which
 * push that state to the view. The view can be created and destroyed on its own schedule, so view
 * calls outside onCreateView go through view?. and paddings are kept for the next view. Pin, unpin
 * and the two mark requests each keep one disposable, allowing one request of each kind at a time.
 */
package com.vk.im.ui.components.msg_list

import android.content.res.Configuration
import android.os.Handler
import android.os.SystemClock
import android.support.annotation.Px
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.extensions.removeIf
import com.vk.core.util.RxUtils
import com.vk.core.util.ToastUtils
import com.vk.core.util.ContextUtils
import com.vk.im.engine.commands.Command
import com.vk.im.engine.commands.dialogs.DialogFlagCmd
import com.vk.im.engine.commands.dialogs.PinnedMsgAttachCmd
import com.vk.im.engine.commands.dialogs.PinnedMsgDetachCmd
import com.vk.im.engine.commands.etc.AttachRetryCmd
import com.vk.im.engine.commands.messages.MsgMarkAsReadViaBgCmd
import com.vk.im.engine.commands.messages.MsgReplyCmd
import com.vk.im.engine.commands.messages.MsgResendCmd
import com.vk.im.engine.commands.messages.MsgSendViaBgCmd
import com.vk.im.engine.commands.messages.MsgsMarkCmd
import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.internal.causation.CausationFactory
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.Peer as Weight
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachCall
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSendSource
import com.vk.im.engine.models.messages.MessageAttachments as WithAttaches
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.MsgCheckUtils
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntCollections
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntSet
import com.vk.im.engine.utils.collection.MutableIntCollection
import com.vk.im.log.LogManager
import com.vk.im.ui.R
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.common.MsgActionsProvider
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.msg_list.tasks.TaskAddMsgFromSendEvent
import com.vk.im.ui.components.msg_list.tasks.TaskLoadHistoryViaCache
import com.vk.im.ui.components.msg_list.tasks.TaskLoadInit
import com.vk.im.ui.components.msg_list.tasks.TaskRefreshHistoryViaNetwork
import com.vk.im.ui.components.msg_list.tasks.TaskRefreshParticipantsViaNetwork
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.engine.internal.causation.CausationHolder
import com.vk.im.ui.components.msg_list.tasks.UpdateAllViaCacheTask
import com.vk.im.ui.components.msg_list.tasks.UpdateAttachTask
import com.vk.im.ui.components.msg_list.tasks.UpdateMsgViaCacheTask
import com.vk.im.ui.components.msg_list.tasks.UpdateStickerCmd
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.components.viewcontrollers.msg_list.ScrollParams
import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audio.AudioPlayerListener
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayerListener
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.msgtext.MsgTextFormatter as MsgTextLoader
import com.vk.im.ui.utils.ClipboardUtils
import com.vk.im.ui.utils.ui_queue_task.UiQueueTaskExecutor
import com.vk.im.ui.views.span.DefaultSpanClickListener
import com.vk.im.ui.views.span.DefaultSpanLongPressListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

class MsgListComponent(
    private val dependencies: MsgListConfig
) : LifecycleComponent() {
    companion object {
        val LOG = LogManager.getLogger(MsgListComponent::class.java)!!

        /**
         * Four hours, 14,400,000 ms, passed to getAdjacentAudioMsgs in onAudioMsgClick as the time
         * window for gathering neighbouring audio messages into one playlist.
         */
        private val HISTORY_WINDOW_MS = TimeUnit.HOURS.toMillis(4)
        private val HISTORY_WINDOW_SHORT_MS = TimeUnit.HOURS.toMillis(2)

        /**
         * An identity-only token for Handler posts, so removeCallbacksAndMessages(HIGHLIGHT_TOKEN)
         * cancels only the pending highlight reset posted with it.
         */
        private val HIGHLIGHT_TOKEN = Any()

        /**
         * A null msg gives false, because the is-check fails on null. A MsgFromUser that carries
         * an AttachCall also gives false.
         */
        @JvmStatic
        fun isRegularUserMsg(msg: Msg?): Boolean =
            msg is MsgFromUser && !msg.hasAttachClass(AttachCall::class.java, true)
    }

    /**
     * The !! throws at construction if the router has no context, so the component cannot exist
     * without one.
     */
    val context = dependencies.router.getContext()!!
    private val navigator = dependencies.router
    val imEngine = dependencies.engine
    val dialogsStore = dependencies.cache
    private val audioPlayer = dependencies.audioPlayer
    private val audioMsgPlayer = dependencies.audioMsgPlayer
    /**
     * One shared object handed to the pin, unpin, mark, flag, read and sticker commands as their
     * last argument.
     */
    val lock = Any()
    val historyLimit = dependencies.msgLimit

    /**
     * True from the end of a successful startObserving until stopObserving finishes. Most actions
     * return early while it is false.
     */
    var observing = false
        private set
    /**
     * Zero means no dialog. observeDialog with 0 only stops observing and starts nothing.
     */
    var dialogId = 0
        private set
    /**
     * Starts at -1, is set to 0 by stopObserving and to -2 by loadAtPosition. initLoad turns -2
     * into Int.MAX_VALUE.
     */
    var focusedMsgId = -1
        private set
    val stateHistory = StateHistory()
    /**
     * Keyed by message local id. putMsgScroll and removeMsgScroll fill these, refreshView hands
     * them to the view, and both start and stop clear them.
     */
    private val msgOffsets = SparseIntArray()
    private val msgFlags = SparseIntArray()
    /**
     * The selection list. containsMsg keeps it unique by localId, and listeners only ever receive
     * copies of it.
     */
    private val msgs = ArrayList<Msg>()

    /**
     * Captured from the engine in startObserving and replaced with an empty Member on stop. Used
     * for the owner check in showMsgMenuForMsg.
     */
    private var currentMember = Member()

    private val canSearch = dependencies.keepScroll
    private val isInteractive = dependencies.hideEmpty

    /**
     * Assigned only in startObserving. Any method that touches them, such as initLoad, loadHistory
     * or stopObserving, needs a successful start first, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var primaryQueueExecutor: UiQueueTaskExecutor
    private lateinit var networkQueueExecutor: UiQueueTaskExecutor

    /**
     * Each of these is non-null while its request is in flight. The entry methods use them to
     * refuse a second request, and refreshView uses them to restore progress indicators.
     */
    private var attachDisposable: Disposable? = null
    private var detachDisposable: Disposable? = null
    private var markDisposable: Disposable? = null
    private var deleteDisposable: Disposable? = null
    /**
     * Set when a network history load starts. logLoadTime measures elapsed time from it.
     */
    private var loadStartTime = 0L

    private var observeDisposable: Disposable? = null

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the component
     * must be built on a thread that has one.
     */
    private val handler = Handler()
    private var listener: MsgListCallbacks? = null
    var view: MsgListController? = null
        private set

    /**
     * Holds the clipboard text subscriptions. stopObserving clears it, which cancels any still
     * pending.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Kept so that a view created after setPaddingTop or setPaddingBottom still gets the value in
     * onCreateView.
     */
    private var paddingTopValue = 0
    private var paddingBottomValue = 0

    /**
     * Registered in startObserving and removed in stopObserving, so track updates reach the view
     * only while a dialog is observed.
     */
    private val audioListener = object : AudioPlayerListener {
        override fun onPlayerChanged(player: AudioPlayer) {
            updateAudioTrack()
        }
    }

    private val audioMsgListener = object : AudioMsgPlayerListener {
        override fun onPlayerUpdated(player: AudioMsgPlayer) {
            updateAudioMsgTrack()
        }
    }

    /**
     * Set as the view's callback in onCreateView and startObserving, and cleared in stopObserving
     * and onDestroyView, so view events reach the component only while both exist.
     */
    private val viewListener = MsgListViewAdapter(this)

    /**
     * It is used for can reply Setting
     */
    private var canReply = true

    /**
     * It is used for can forward Setting
     */
    private var canForward = true

    /**
     * Set by onAudioMsgClick to the time of the last message in a user-message playlist, or 0 for
     * other sources.
     */
    private var lastAudioMsgTime = 0L

    /**
     * Starts true. setBottomVisibility changes it and updateViewState pushes it to the view.
     */
    private var bottomVisible = true

    fun setCanReply(canReply: Boolean) {
        this.canReply = canReply
    }

    fun setCanForward(canForward: Boolean) {
        this.canForward = canForward
    }

    fun setListener(listener: MsgListCallbacks?) {
        this.listener = listener
    }

    // Main lifecycle

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        // The view starts inactive. Stored paddings and the current state are applied below, so a
        // view recreated mid-dialog shows what is already loaded.
        view = MsgListController(inflater, parent, isInteractive)
        view?.let {
            it.callback = viewListener
            it.setActive(false)
            it.setEmptyText(context.getString(R.string.vkim_msg_list_empty))
            it.setStackFromEnd(canSearch)
            it.setStickerLoader(imEngine.currentConfig.internalComponents)
            it.setSpanClickListener(DefaultSpanClickListener)
            it.setSpanClickAction(DefaultSpanLongPressListener)
            it.setTopPadding(paddingTopValue)
            it.setDateOffset(paddingBottomValue)
        }

        CausationFactory.create("onCreateView")
        // Fills the fresh view from stateHistory, the selection and the player tracks. This
        // includes any scroll anchor saved by onDestroyView.
        refreshView()

        // Safe to force-unwrap here, since view was assigned a few lines above.
        return view!!.view
    }

    override fun onStart() {
        super.onStart()
        view?.attach()
    }

    override fun onStop() {
        super.onStop()
        view?.detach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.pauseStb()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Save the anchor before release. refreshView applies it once on the next created view and
        // then clears it.
        stateHistory.scrollState = view?.getScrollAnchor()
        // Detach the callback before release, so the released view cannot call back into the
        // component.
        view?.callback = null
        view?.release()
        view = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded because stopObserving touches the executors, which exist only after a successful
        // startObserving.
        if (observing) {
            stopObserving()
        }
    }

    fun observeDialog(dialogId: Int) {
        // -1 means no focused message.
        observeDialog(dialogId, -1)
    }

    /**
     * Change to appropriate dialog.
     * If dialog is same (and focused message) to already observing - do nothing.
     * If #focusedMsgId is defined then scroll to it or load to any new place.
     *
     * @param dialogId       target dialog
     * @param focusedMsgId   target msg
     */
    fun observeDialog(dialogId: Int, focusedMsgId: Int) {
        // Example: while observing dialog 5 with focus -1, observeDialog(5) returns at once, but
        // observeDialog(5, 42) restarts observing focused on 42.
        val isDialogSame = this.dialogId == dialogId
        val isFocusedMsgSame = this.focusedMsgId == focusedMsgId

        // Skips reload and scrolling if trying to open the same dialog
        if (isDialogSame && isFocusedMsgSame) {
            return
        }

        // startObserving throws if already observing, so the old dialog must be stopped first.
        if (observing) {
            stopObserving()
        }

        if (dialogId != 0) {
            startObserving(dialogId, focusedMsgId)
        }
    }

    /**
     * Stored in dependencies and read at send time as the ref, ref source and entry point of
     * outgoing messages.
     */
    fun setNames(title: String, subtitle: String, tag: String) {
        dependencies.title = title
        dependencies.subtitle = subtitle
        dependencies.tag = tag
    }

    fun setPaddingTop(@Px padding: Int) {
        paddingTopValue = padding
        view?.setTopPadding(padding)
    }

    fun setPaddingBottom(@Px padding: Int) {
        paddingBottomValue = padding
        view?.setDateOffset(padding)
    }

    fun getItemView(position: Int) = view?.findViewForPosition(position)

    /**
     * Wraps the single message in a list and checks it against the current dialog value.
     */
    fun isMsgAllowed(msg: Msg): Boolean {
        val dialog = stateHistory.dialogs.value
        return MsgCheckUtils.hasUnreadIncomingMsgsFor(imEngine, dialog, listOf(msg))
    }

    private fun startObserving(tDialogId: Int, tFocusedMsgId: Int) {
        // Throws IllegalStateException when a dialog is already observed, which enforces the
        // stop-before-start order.
        check(!observing) { "Already observing dialog #$dialogId" }

        // Without credentials nothing is set: observing stays false, and on a first call the
        // executors stay unassigned.
        if (!imEngine.hasUserCredentials()) return

        // Fresh executors are created before the event subscription, because event handlers may
        // submit tasks to them.
        primaryQueueExecutor = UiQueueTaskExecutor()
        networkQueueExecutor = UiQueueTaskExecutor()

        observeDisposable = imEngine.observeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(StateEventConsumer(this))

        audioPlayer.addListener(audioListener)
        audioMsgPlayer.addListener(audioMsgListener)

        // The fields are set before initLoad, which reads focusedMsgId to choose the load
        // position.
        observing = true
        dialogId = tDialogId
        focusedMsgId = tFocusedMsgId

        currentMember = imEngine.member
        stateHistory.reset()
        // A focus highlight is applied only when scrollToEnd is configured and the id is positive.
        if (dependencies.scrollToEnd && tFocusedMsgId > 0) {
            stateHistory.focusedMsgId = tFocusedMsgId
        }
        msgOffsets.clear()
        msgFlags.clear()

        clearMsgs()

        // Reattach the callback that stopObserving cleared.
        view?.callback = viewListener
        CausationFactory.create("Init load")
        // This refresh runs with the just-reset state. initLoad then sets INIT and refreshes again
        // to show the loading state.
        refreshView()
        initLoad(CausationFactory.create("Init load"))
    }

    private fun stopObserving() {
        view?.callback = null
        audioMsgPlayer.removeListener(audioMsgListener)
        audioPlayer.removeListener(audioListener)

        // Cancels the pending highlight timer as well as resetting the focus.
        clearHighlight()
        cancelAttach()
        cancelDetach()
        cancelMarkMsg()
        cancelDeleteMsg()

        observeDisposable?.dispose()
        observeDisposable = null
        compositeDisposable.clear()

        // The executors are shut down but kept assigned. Only the next startObserving replaces
        // them.
        primaryQueueExecutor.shutdown()
        networkQueueExecutor.shutdown()

        clearMsgs()

        dialogId = 0
        focusedMsgId = 0

        currentMember = Member()
        stateHistory.reset()
        msgOffsets.clear()
        msgFlags.clear()

        // Tells the listener nothing is refreshing, since loadStateTasks will not run for this
        // dialog again.
        listener?.onInfoOnlineChanged(false)

        observing = false

        CausationFactory.create("Stop observing")
        // Shows the empty, unobserved state in the view, if there is one.
        refreshView()
    }

    /**
     * While the initial load runs, the view gets no dialog, entries or profiles.
     * stateHistory.scrollState is applied once and then cleared, so later refreshes do not jump
     * back to it.
     */
    fun refreshView() {
        if (view == null) return

        // The selection is pushed even while loading, so selected ids stay marked.
        updateMsgsInView()
        view?.let {
            it.setMember(currentMember)
            it.updateEntry(stateHistory.focusedMsgId)
            if (stateHistory.isInitLoading) {
                it.setDialog(null)
                it.setEntries(null, null)
                it.setProfiles(ProfilesInfo().toProfiles())
            } else {
                it.setDialog(stateHistory.dialogs.value)
                it.setEntries(null, stateHistory.entryState)
                it.setProfiles(stateHistory.audioQueue.toProfiles())
                it.scrollToAnchor(stateHistory.scrollState)
            }
        }
        // On the init-loading branch the anchor is cleared without being applied.
        stateHistory.scrollState = null

        view?.setIdMapping(msgOffsets, msgFlags)
        updateAudioTrack()
        updateAudioMsgTrack()

        // Restore progress indicators of requests that are still running
        if (isActive(attachDisposable)) {
            view?.showPendingLoader(false)
        }
        if (isActive(detachDisposable)) {
            view?.showBottomPopup(false)
        }
        if (isActive(markDisposable)) {
            view?.onNavigateBack()
        }
        if (isActive(deleteDisposable)) {
            view?.showFooter()
        }
        updateViewState()
    }

    /**
     * Sends the view the set of selected local ids. The set is presized to the list length, and
     * any duplicate ids collapse.
     */
    private fun updateMsgsInView() {
        view?.let {
            val ids: IntSet = IntArraySet()
            ids.ensureCapacity(msgs.count())
            for (msg in msgs) {
                ids.add(msg.localId)
            }
            it.setIds(ids)
        }
    }

    private fun updateAudioTrack() {
        view?.setAudioTrack(audioPlayer.getCurrentTrack())
    }

    private fun updateAudioMsgTrack() {
        view?.setAudioMsgTrack(audioMsgPlayer.currentTrack)
    }

    private fun updateViewState() {
        view?.let {
            // The loading flag mirrors the engine's long-poll state.
            it.setLoadingFlag(imEngine.isLongPollRunning)
            it.setBottomVisible(bottomVisible)
            // Notifications are always switched off here.
            it.setNotifyEnabled(false)
        }
    }

    /**
     * True when the selection list holds any message.
     */
    fun hasMember(): Boolean = msgs.isNotEmpty()

    /**
     * Linear scan comparing local ids only, so two different Msg objects with the same localId
     * count as the same.
     */
    fun containsMsg(msg: Msg): Boolean {
        for (m in msgs) {
            if (m.localId == msg.localId) {
                return true
            }
        }
        return false
    }

    /**
     * Duplicates are ignored without a callback. The listener receives a new copy of the list, so
     * it cannot change the selection.
     */
    fun addMsg(msg: Msg) {
        if (!containsMsg(msg)) {
            msgs.add(msg)
            updateMsgsInView()
            listener?.onSelectedMsgsChanged(ArrayList(msgs))
        }
    }

    fun removeMsg(msg: Msg) {
        if (containsMsg(msg)) {
            // Removes every entry with that localId, not just the first.
            msgs.removeAll { it.localId == msg.localId }
            updateMsgsInView()
            listener?.onSelectedMsgsChanged(ArrayList(msgs))
        }
    }

    /**
     * No callback fires when the selection is already empty.
     */
    fun clearMsgs() {
        if (msgs.isNotEmpty()) {
            msgs.clear()
            updateMsgsInView()
            listener?.onSelectedMsgsChanged(ArrayList<Msg>(0))
        }
    }

    fun attachPinnedMsg(msg: Msg) {
        // isActive lets a finished or cancelled request stop blocking, even though the field is
        // not cleared on completion.
        if (!observing || isActive(attachDisposable)) {
            return
        }
        view?.showPendingLoader(true)
        // Pins the given message in the observed dialog.
        val cmd = PinnedMsgAttachCmd(dialogId, msg.localId, false, lock)
        attachDisposable = imEngine.executeRx(this, cmd)
            .subscribe(this::onPinnedMsgAttachSuccess, this::onPinnedMsgAttachError)
    }

    fun cancelAttach() {
        attachDisposable?.dispose()
        attachDisposable = null
    }

    /**
     * Success and error both hide the popup that showPendingLoader started.
     */
    private fun onPinnedMsgAttachSuccess(ignoreUnused: Boolean) {
        view?.hidePopup()
    }

    private fun onPinnedMsgAttachError(e: Throwable) {
        view?.hidePopup()
        LOG.error(e)
        view?.showError(e)
    }

    /**
     * Only the dialog id reaches the command. The message argument does not.
     */
    fun detachPinnedMsg(msg: Msg) {
        if (!observing || isActive(detachDisposable)) {
            return
        }

        view?.showBottomPopup(true)
        val cmd = PinnedMsgDetachCmd(dialogId, false, lock)
        detachDisposable = imEngine.executeRx(this, cmd)
            .subscribe(this::onPinnedMsgDetachSuccess, this::onPinnedMsgDetachError)
    }

    fun cancelDetach() {
        detachDisposable?.dispose()
        detachDisposable = null
    }

    private fun onPinnedMsgDetachSuccess(ignoreUnused: Boolean) {
        view?.dismissPopup()
    }

    private fun onPinnedMsgDetachError(e: Throwable) {
        view?.dismissPopup()
        LOG.error(e)
        view?.showError(e)
    }

    fun showMsgMenu(msg: Msg, callback: () -> Unit) {
        // The menu gets whether the message is allowed and the current memberInfo flag.
        view?.showSelectionConfirm(msg, isMsgAllowed(msg), stateHistory.memberInfo, callback)
    }

    fun setMsgImportant(msgLocalId: Int, important: Boolean) {
        // This guard tests for null rather than isActive, because onMarkMsgDone clears the field
        // on every ending.
        if (!observing || markDisposable != null) {
            return
        }

        // refreshView repeats this same view call while the request is active.
        view?.onNavigateBack()
        val ids: MutableIntCollection = IntCollections.of(msgLocalId)
        // the delete confirmation's answer (showSelectionConfirm): the message goes, for all members when checked
        val cmd = MsgsMarkCmd(dialogId, ids, delete = true, forAll = important, useId = lock)
        // Either ending runs onMarkMsgDone last, so the next request is allowed. On success,
        // loadNewer reloads via cache with the command as challenge.
        markDisposable = imEngine.executeRx(this, cmd)
            .subscribe({
                loadNewer(cmd)
                onMarkMsgDone()
            }, { t: Throwable ->
                onMarkMsgError(t)
                onMarkMsgDone()
            })
    }

    private fun onMarkMsgError(t: Throwable) {
        LOG.error(t)
        view?.showError(t)
    }

    private fun onMarkMsgDone() {
        view?.cancelPopup()
        markDisposable = null
    }

    /**
     * Disposing skips both handlers, so onMarkMsgDone runs here directly to cancel the popup and
     * clear the field. It runs even when nothing was pending.
     */
    fun cancelMarkMsg() {
        markDisposable?.dispose()
        onMarkMsgDone()
    }

    fun updateDialogFlag(flag: Boolean) {
        // Stores the flag locally and submits DialogFlagCmd. setDialogFlag below only stores it.
        stateHistory.memberInfo = flag
        val cmd = DialogFlagCmd(flag, lock)
        imEngine.submitCommand(cmd)
    }

    fun deleteMsg(msgLocalId: Int?) {
        // Same one-at-a-time rule as setMsgImportant, using deleteDisposable.
        if (!observing || deleteDisposable != null) {
            return
        }

        // The footer stays visible until onDeleteMsgDone hides it.
        view?.showFooter()

        // A null id is passed on as-is to IntCollections.of.
        val ids: MutableIntCollection = IntCollections.ofNumber(msgLocalId)
        // the spam confirmation's answer (showMsgForward): the message is reported and goes
        val cmd = MsgsMarkCmd(dialogId, ids, spam = true, forAll = false, useId = lock)
        deleteDisposable = imEngine.executeRx(this, cmd)
            .subscribe({
                loadNewer(cmd)
                onDeleteMsgDone()
            }, { t: Throwable ->
                onDeleteMsgError(t)
                onDeleteMsgDone()
            })
    }

    private fun onDeleteMsgError(t: Throwable) {
        LOG.error(t)
        view?.showError(t)
    }

    private fun onDeleteMsgDone() {
        view?.hideFooter()
        deleteDisposable = null
    }

    /**
     * Disposing skips the handlers, so onDeleteMsgDone hides the footer and clears the field here.
     */
    fun cancelDeleteMsg() {
        deleteDisposable?.dispose()
        onDeleteMsgDone()
    }

    fun refreshState(challenge: Any?) {
        // Resets loadState before queuing. refreshStateSilently leaves loadState alone and sets
        // refreshing instead.
        stateHistory.loadState = StateHistory.State.NONE
        loadStateTasks(challenge)
    }

    /**
     * Invalidate [stateHistory] but doesn't update view.
     * New state will loaded in background and applied to view.
     *
     * @param challenge validation obj
     */
    fun refreshStateSilently(challenge: Any?) {
        stateHistory.refreshing = true
        loadStateTasks(challenge)
    }

    private fun loadStateTasks(challenge: Any?) {
        // The listener hears the refreshing flag first, even when the method then returns early.
        listener?.onInfoOnlineChanged(stateHistory.refreshing)

        if (stateHistory.isMoreLoading) return

        // While refreshing, only the network history refresh is queued, and only when update args
        // exist. The participants refresh waits for a later call.
        if (stateHistory.refreshing) {
            val args = stateHistory.getHistoryUpdateArgs()
            if (args != null) {
                networkQueueExecutor.submit(challenge, TaskRefreshHistoryViaNetwork(this, args.sinceWeight, args.direction))
            }
            return
        }

        // The participants refresh is queued only with pending audio updates and a non-null audio
        // item.
        if (stateHistory.hasAudioUpdates) {
            val item = stateHistory.audioItem
            if (item != null) {
                networkQueueExecutor.submit(challenge, TaskRefreshParticipantsViaNetwork(this, item))
            }
        }
    }

    fun notifyStateChanged(
        challenge: Any?,
        keepPosition: Boolean = false,
        scrollParams: ScrollParams? = null
    ) {
        // May queue network refresh tasks before the view is updated.
        loadStateTasks(challenge)
        try {
            view?.let {
                it.updateEntry(stateHistory.focusedMsgId)
                it.setEntries(challenge, stateHistory.entryState)
                it.setDialog(stateHistory.dialogs.value)
                // The return inside let leaves notifyStateChanged itself. Without keepPosition the
                // view only scrolls, and only when scrollParams are given. With keepPosition,
                // loadAtPosition runs.
                if (!keepPosition) {
                    if (scrollParams != null) {
                        it.scrollToAnchor(scrollParams)
                    }
                    return
                }
                loadAtPosition(challenge)
            }
        } catch (ex: Exception) {
            val stateInfo = "\n                Unable to MsgList#notifyStateChanged." +
                "\n                HasCredentials: ${imEngine.hasUserCredentials()}." +
                "\n                IsObserving: $observing." +
                "\n                DialogId: = $dialogId." +
                "\n                Dialogs: ${stateHistory.dialogs}." +
                "\n                State: ${stateHistory.loadState}." +
                "\n                PendingTasks: ${primaryQueueExecutor.size()}." +
                "\n                ComponentIsViewCreated = $isViewCreated." +
                "\n                ComponentIsViewStarted = $isStarted." +
                "\n                ComponentIsDestroyed = $isDestroyed." +
                "\n                "
            VkTracker.logError(RuntimeException(stateInfo, ex))
        }
    }

    /**
     * Copies the ids before stopObserving, which sets both fields to 0, and then starts again on
     * the same dialog and focus.
     */
    fun reloadMsgs() {
        if (observing) {
            val dialogId = this.dialogId
            val focusedMsgId = this.focusedMsgId
            stopObserving()
            startObserving(dialogId, focusedMsgId)
        }
    }

    fun initLoad(challenge: Any?) {
        // Dropping queued tasks keeps results from an earlier load from landing on top of the new
        // one.
        primaryQueueExecutor.clear()
        networkQueueExecutor.clear()

        // The INIT state makes refreshView clear the dialog, entries and profiles while loading.
        stateHistory.loadState = StateHistory.State.INIT
        refreshView()
        if (imEngine.hasUserCredentials()) {
            // -2 means "load from the bottom of the history"
            val focusedMsgId = when {
                IdValidator.isValid(focusedMsgId) -> focusedMsgId
                focusedMsgId == -2 -> Int.MAX_VALUE
                else -> -1
            }
            // Without credentials no task is queued and loadState stays INIT.
            primaryQueueExecutor.submit(challenge, TaskLoadInit(this, focusedMsgId))
        }
    }

    fun loadHistory(challenge: Any?, direction: Direction) {
        // No paging during the initial load, after historyLoaded is set, or with an empty list.
        if (stateHistory.isInitLoading || stateHistory.historyLoaded || stateHistory.msgList.isEmpty()) {
            return
        }

        val hasCached: Boolean
        val needLoad: Boolean
        val weightBound: Weight
        // AFTER pages from lastWeightBound. Every other direction pages backward from
        // firstWeightBound.
        when (direction) {
            Direction.AFTER -> {
                hasCached = stateHistory.msgList.hasHistoryAfterCached
                needLoad = !stateHistory.isMoreLoading && stateHistory.msgList.hasHistoryAfter
                weightBound = stateHistory.lastWeightBound
            }
            else -> {
                hasCached = stateHistory.msgList.hasHistoryBeforeCached
                needLoad = !stateHistory.isMoreLoading && stateHistory.msgList.hasHistoryBefore
                weightBound = stateHistory.firstWeightBound
            }
        }

        // A cached page is preferred. Example: scrolling up with hasHistoryBeforeCached true
        // queues TaskLoadHistoryViaCache from firstWeightBound with useSafeDiapason false.
        // Otherwise the network is asked only when no load is running and more history exists.
        if (hasCached) {
            enqueueHistoryLoad(challenge, weightBound, direction, false)
        } else if (needLoad) {
            loadStartTime = System.currentTimeMillis()
            networkQueueExecutor.submit(challenge, TaskRefreshHistoryViaNetwork(this, weightBound, direction))
        }
    }

    fun logLoadTime() {
        // Time since the last network history load began, as recorded in loadHistory.
        val time = System.currentTimeMillis() - loadStartTime
        LOG.debug("LoadSpace: " + time + "ms")
    }

    fun enqueueHistoryLoad(
        challenge: Any?,
        bound: Weight,
        direction: Direction,
        useSafeDiapason: Boolean
    ) {
        // Queued on the primary executor, the same queue initLoad clears.
        primaryQueueExecutor.submit(challenge, TaskLoadHistoryViaCache(this, bound, direction, useSafeDiapason))
    }

    fun loadNewer(challenge: Any?) {
        // Queues UpdateAllViaCacheTask with the given challenge. The mark requests call it after
        // success.
        primaryQueueExecutor.submit(challenge, UpdateAllViaCacheTask(this))
    }

    //
    // UPDATES EVENT HANDLING
    //
    fun onDialogsUpdated(dialogs: EntityIntMap<Dialog>) {
        // Ignored during the initial load, or when the update does not include the observed
        // dialog.
        if (stateHistory.isInitLoading || dialogs.isAbsent(dialogId)) {
            return
        }
        stateHistory.dialogs.copyFrom(dialogs.getEntry(dialogId))
        loadStateTasks(this)
        view?.setDialog(stateHistory.dialogs.value)
    }

    fun onEmailsUpdated(emails: EntityIntMap<Email>) {
        if (stateHistory.isInitLoading) {
            // Skip. Wait until initial loading will complete
            return
        }
        // Only ids already present in the local emails map are refreshed. Example: local {1, 2}
        // and update {2, 3} gives {2}. New ids are not added.
        val intersection: IntCollection = stateHistory.audioQueue.emails.presentKeysOf(emails)
        if (intersection.isEmpty()) {
            return
        }
        val ids = intersection
        stateHistory.audioQueue.emails.copyEntries(emails, ids)
        loadStateTasks(this)
        view?.removeItems(ids)
    }

    fun onUsersUpdated(users: EntityIntMap<User>) {
        if (stateHistory.isInitLoading) {
            // Skip. Wait until initial loading will complete
            return
        }
        // The same intersection rule as emails. Here the view gets addItems with the refreshed
        // ids.
        val intersection: IntCollection = stateHistory.audioQueue.users.presentKeysOf(users)
        if (intersection.isEmpty()) {
            return
        }
        val ids = intersection
        stateHistory.audioQueue.users.copyEntries(users, ids)
        loadStateTasks(this)
        view?.addItems(ids)
    }

    fun onGroupsUpdated(groups: EntityIntMap<Group>) {
        if (stateHistory.isInitLoading) {
            // Skip. Wait until initial loading will complete
            return
        }
        // The same intersection rule. Here the view rebinds only the refreshed group ids.
        val intersection: IntCollection = stateHistory.audioQueue.groups.presentKeysOf(groups)
        if (intersection.isEmpty()) {
            return
        }
        val ids = intersection
        stateHistory.audioQueue.groups.copyEntries(groups, ids)
        loadStateTasks(this)
        view?.bindGroups(ids)
    }

    /**
     * The last argument is false here and true in unreadMsgs. Empty collections queue nothing.
     */
    fun readMsgs(challenge: Any?, msgsLocalIds: MutableIntCollection) {
        if (msgsLocalIds.isNotEmpty()) {
            primaryQueueExecutor.submit(challenge, UpdateMsgViaCacheTask(this, msgsLocalIds, false))
        }
    }

    fun unreadMsgs(challenge: Any?, msgsLocalIds: MutableIntCollection) {
        if (msgsLocalIds.isNotEmpty()) {
            primaryQueueExecutor.submit(challenge, UpdateMsgViaCacheTask(this, msgsLocalIds, true))
        }
    }

    /**
     * Queues TaskAddMsgFromSendEvent with the given messages. An empty list queues nothing.
     */
    fun deleteMsgs(challenge: Any?, msgs: List<Msg>) {
        if (msgs.isNotEmpty()) {
            primaryQueueExecutor.submit(challenge, TaskAddMsgFromSendEvent(this, msgs))
        }
    }

    fun setDialogFlag(flag: Boolean) {
        // Updates only the local flag. No command is sent.
        stateHistory.memberInfo = flag
    }

    fun forwardAttach(challenge: Any?, attach: Attach) {
        // Attach updates arriving while no dialog is observed are dropped.
        if (!observing) {
            return
        }
        val obj = UpdateAttachTask(this, attach)
        primaryQueueExecutor.submit(challenge, obj)
    }

    fun putMsgScroll(localId: Int, scrollTop: Int, scrollZone: Int) {
        if (!observing) {
            return
        }
        // put replaces any earlier values for the same id, so each message keeps one offset and
        // one flag.
        msgOffsets.put(localId, scrollTop)
        msgFlags.put(localId, scrollZone)
        view?.onCounterLeft(localId)
    }

    fun removeMsgScroll(localId: Int) {
        if (!observing) {
            return
        }
        msgOffsets.delete(localId)
        msgFlags.delete(localId)
        view?.onCounterRight(localId)
    }

    /**
     * Submitted without the observing check, as fire-and-forget.
     */
    fun retryAttach(attach: Attach) {
        imEngine.submitCommand(AttachRetryCmd(attach.localId))
    }

    fun sendSticker(msg: Msg, sticker: Sticker) {
        imEngine.submitCommand(UpdateStickerCmd(msg, sticker, lock))
    }

    /**
     * Scrolls to the bottom of the history, reloading it if newer messages exist.
     */
    fun loadAtPosition(challenge: Any?) {
        if (!observing) return

        val hasHistoryAfter = stateHistory.msgList.hasHistoryAfter
        // -2 is the bottom marker that initLoad maps to Int.MAX_VALUE. It stays in focusedMsgId
        // afterwards.
        focusedMsgId = -2
        // A full reload happens only when newer history exists. Otherwise the bottom is already
        // loaded and only the footer is hidden.
        if (hasHistoryAfter) {
            initLoad(challenge)
        } else {
            view?.hideFooter()
        }
    }

    /**
     * Скролл к сообщению
     *
     * @param localId сообщение, куда скролить
     */
    fun scrollTo(localId: Int) {
        if (!observing) return

        // A loaded message is scrolled to in place. Otherwise the whole history is reloaded around
        // it, with this component as challenge.
        if (stateHistory.msgList.list.any { it.localId == localId }) {
            view?.scrollToMsg(localId)
        } else {
            focusedMsgId = localId
            initLoad(this)
        }
    }

    fun loadStateTasksSameAsInit(challenge: Any?) {
        val tView = view
        // -1 when there is no view.
        val state = if (tView != null) tView.findLastMsgIdAbove(stateHistory.lastOffset) else -1
        // Reduces to: go to the bottom unless newer-than-read messages exist and state is
        // negative. Example: newer messages exist and no view is present, so state is -1 and
        // scrollTo(lastOffset) runs.
        if (stateHistory.hasNewerThanRead() && state > 0 ||
            !stateHistory.hasNewerThanRead() || state >= 0
        ) {
            loadAtPosition(challenge)
        } else {
            scrollTo(stateHistory.lastOffset)
        }
    }

    fun showMsgActions(msg: Msg) {
        val dialog = stateHistory.dialogs.value
        val msgs = listOf(msg)

        // False when the dialog or its chat settings are null.
        val isChannel = dialog?.chatSettings?.isChannel ?: false
        val actions = MsgActionsProvider.getMsgActions(imEngine, dialog, msgs).toMutableList()
        // Each line drops one action when its condition holds. EDIT is dropped when there is no
        // listener. DELETE and SPAM are dropped in channels or with pending updates.
        actions.removeIf(MsgAction.REPLY, !canReply)
        actions.removeIf(MsgAction.FORWARD, !canForward)
        actions.removeIf(MsgAction.COPY, msg !is MsgFromUser)
        actions.removeIf(MsgAction.EDIT, !(listener?.isNormalState() == true))
        actions.removeIf(MsgAction.DELETE, stateHistory.hasPendingUpdates || isChannel)
        actions.removeIf(MsgAction.SPAM, stateHistory.hasPendingUpdates || isChannel)

        // The same check as isMsgAllowed, passed on with memberInfo.
        val canEditChatSettings = isMsgAllowed(msg)
        view?.showMsgActions(msg, actions, canEditChatSettings, stateHistory.memberInfo)
    }

    fun forwardMsgs(msgLocalId: Int) {
        // Submits MsgResendCmd for this message in the observed dialog.
        val cmd = MsgResendCmd(msgLocalId, dialogId)
        imEngine.submitCommand(cmd)
    }

    fun addMsgToFavorites(msgLocalId: Int) {
        // Missing, non-user or unsynced messages are ignored, because null and other types fail
        // the is-check.
        val msg = stateHistory.findMsgById(msgLocalId)
        if (msg is MsgFromUser && msg.isSyncDone) {
            listener?.onQuoteMessages(Collections.singleton(msg))
        }
    }

    fun copyMsgTextById(msgLocalId: Int) {
        val msg = stateHistory.findMsgById(msgLocalId)
        if (msg is MsgFromUser && msg.isSyncDone) {
            // The synced user message goes to dialogActions.forwardMessages along with the router.
            dialogsStore.dialogActions.forwardMessages(navigator, listOf(msg))
        }
    }

    fun copyMsgToClipboard(msgLocalId: Int) {
        // Text is built on the ImExecutors scheduler and delivered on the main thread. Registering
        // it in compositeDisposable lets stopObserving cancel it.
        val disposable = MsgTextLoader.createText(context, imEngine, msgLocalId)
            .subscribeOn(ImExecutors.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ text: String ->
                ClipboardUtils.copyText(context, text)
                view?.showNotification(NotifyId.COPY_TO_CLIPBOARD_DONE)
            }, { e: Throwable ->
                LOG.error(e)
                view?.showError(e)
            })
        compositeDisposable.add(disposable)
    }

    fun highlightMsg(localId: Int, animated: Boolean) {
        // Repeating the current highlight does nothing and does not restart the timer.
        if (stateHistory.focusedMsgId == localId) {
            return
        }
        stateHistory.focusedMsgId = localId
        notifyStateChanged(CausationFactory.create("highlightMsg"))

        // Any earlier reset is cancelled, so the highlight lasts 5000 ms from the latest call.
        // uptimeMillis does not advance in deep sleep.
        handler.removeCallbacksAndMessages(HIGHLIGHT_TOKEN)
        handler.postAtTime(Runnable { clearHighlight() }, HIGHLIGHT_TOKEN, SystemClock.uptimeMillis() + 5000L)
    }

    private fun clearHighlight() {
        handler.removeCallbacksAndMessages(HIGHLIGHT_TOKEN)
        // Resetting focus to -1 also removes a focus set by startEditMsg or by initial focus.
        stateHistory.focusedMsgId = -1
        notifyStateChanged(CausationFactory.create("highlightMsg"))
    }

    fun startEditMsg(user: MsgFromUser) {
        // The edited message becomes the focus too. The view is updated before the listener hears
        // about the edit.
        stateHistory.editMsgId = user.localId
        stateHistory.focusedMsgId = user.localId
        notifyStateChanged(CausationFactory.create("Msg edit"))
        listener?.onEditMessage(user)
    }

    fun stopEditMsg() {
        // Both ids go back to -1, which also ends any highlight in progress.
        stateHistory.editMsgId = -1
        stateHistory.focusedMsgId = -1
        notifyStateChanged(CausationFactory.create("Msg edit done"))
    }

    fun hasSelectedMsgs(): Boolean {
        return msgs.size > 0
    }

    fun sendAttach(
        replyToMsgLocalId: Int,
        attach: Attach,
        source: MsgSendSource,
        g: Consumer<Any>,
        a: Action
    ) {
        // Sends no text, one attachment and no forwarded messages, through sendMsg's rules.
        sendMsg(replyToMsgLocalId, "", listOf(attach), IntCollections.getEmptyList(), source, g, a)
    }

    fun sendMsg(
        replyToMsgLocalId: Int,
        body: String,
        attaches: List<Attach>,
        fwdMsgIds: IntCollection,
        source: MsgSendSource,
        g: Consumer<Any>,
        a: Action
    ) {
        // Nothing is sent when the body is blank, there are no attachments and there are no
        // forwards. Example: body "  " with both lists empty returns silently, and neither g nor a
        // runs.
        if (body.isBlank() && attaches.isEmpty() && !fwdMsgIds.isNotEmpty()) return

        // A reply id of 0 or below sends a new message. A positive id builds MsgReplyCmd, which
        // carries no source or entry-point tag.
        val cmd: Command<*> = if (replyToMsgLocalId <= 0) {
            val sendCmd = MsgSendViaBgCmd.Builder()
                .setDialogId(dialogId)
                .setText(body)
                .setAttaches(attaches)
                .setFwdMsgIds(fwdMsgIds)
                .setSource(source)
                .setRef(dependencies.title)
                .setRefSource(dependencies.subtitle)
                .setEntryPoint(dependencies.tag)
                .build()
            sendCmd
        } else {
            MsgReplyCmd(
                dialogId, replyToMsgLocalId, body, dependencies.title, dependencies.subtitle,
                attaches, fwdMsgIds
            )
        }
        sendCommand(cmd, g, a)
    }

    /**
     * No emptiness check here. The payload is sent as given, with no-op callbacks.
     */
    fun sendTextMsg(text: String, source: MsgSendSource, payload: String) {
        val cmd = MsgSendViaBgCmd.Builder()
            .setDialogId(dialogId)
            .setText(text)
            .setSource(source)
            .setPayload(payload)
            .setRef(dependencies.title)
            .setRefSource(dependencies.subtitle)
            .setEntryPoint(dependencies.tag)
            .build()
        sendCommand(cmd, RxUtils.emptyConsumer(), EmptyAction)
    }

    private fun sendCommand(cmd: Command<*>, g: Consumer<Any>, a: Action) {
        // doFinally runs a after success, error or disposal. A null result is passed to g as Unit.
        // On error g is skipped and a generic toast appears.
        val disposable = imEngine.executeRx(CausationFactory.create("User send"), cmd)
            .doFinally(a)
            .subscribe({ g.accept(it ?: Unit) }, {
                ContextUtils.showToastRes(context, R.string.vkim_error_internal, Toast.LENGTH_SHORT)
            })
        addDisposable(disposable)
    }

    fun setBottomVisibility(visible: Boolean) {
        // An unchanged value skips the view update.
        if (bottomVisible == visible) return

        bottomVisible = visible
        updateViewState()
    }

    fun onAttachClick(msg: WithAttaches, attach: Attach) {
        listener?.onAttachClick(msg, attach)
    }

    fun onAudioClick(msg: WithAttaches, audio: AttachAudio) {
        // Toggle playing of audio
        val track = audioPlayer.getCurrentTrack()
        // A click on the current track toggles pause and play instead of rebuilding the playlist.
        if (track != null && track.id == audio.id) {
            if (track.isPlaying) audioPlayer.pause() else audioPlayer.play()
            return
        }

        // Create play list
        val list = msg.getAttachesOf(AttachAudio::class.java, true)
        // The playlist holds every audio attachment of the message, and playback starts at the
        // clicked one.
        val tracks = list.map { AudioTrack(it) }

        // Start to play list item
        audioPlayer.playPlaylist(tracks, AudioTrack(audio))
    }

    fun onAudioStop(msg: WithAttaches, audio: AttachAudio) {
        audioPlayer.stop()
    }

    fun onAudioSeek(msg: WithAttaches, audio: AttachAudio, fraction: Float) {
        // Seek progress
        audioPlayer.setProgress(fraction)
    }

    fun onAudioMsgClick(msg: WithAttaches, audioMsg: AttachAudioMsg) {
        // For user messages the playlist spans the adjacent audio messages within
        // HISTORY_WINDOW_MS. Other sources use only this message's attachments.
        if (msg is MsgFromUser) {
            val audioMsgs = stateHistory.getAdjacentAudioMsgs(audioMsg, HISTORY_WINDOW_MS)
            val audioMsgAttaches = ArrayList<AttachAudioMsg>()
            for (it in audioMsgs) {
                it.collectAttaches(AttachAudioMsg::class.java, false, audioMsgAttaches)
            }
            if (audioMsgAttaches.isNotEmpty()) {
                audioMsgPlayer.setTracks(toAudioMsgTracks(audioMsgAttaches), toAudioMsgTrack(audioMsg))
                // audioMsgs cannot be empty here, since the collected attachments are not, so
                // last() does not throw.
                lastAudioMsgTime = audioMsgs.last().time
            }
        } else {
            val audioMsgAttaches = msg.getAttachesOf(AttachAudioMsg::class.java, true)
            if (audioMsgAttaches.isNotEmpty()) {
                audioMsgPlayer.setTracks(toAudioMsgTracks(audioMsgAttaches), toAudioMsgTrack(audioMsg))
                lastAudioMsgTime = 0
            }
        }
    }

    fun onAudioMsgStop(msg: WithAttaches, audioMsg: AttachAudioMsg) {
        // Pauses rather than stops the player.
        audioMsgPlayer.pause()
    }

    fun onAudioMsgSeek(msg: WithAttaches, audioMsg: AttachAudioMsg, fraction: Float) {
        // Seek progress
        audioMsgPlayer.seekTo(fraction)
    }

    private fun toAudioMsgTracks(attaches: List<AttachAudioMsg>): List<AudioMsgTrack> {
        // Keeps attachment order, so the player's track order matches the messages.
        val tracks = ArrayList<AudioMsgTrack>(attaches.size)
        for (it in attaches) {
            tracks.add(toAudioMsgTrack(it))
        }
        return tracks
    }

    private fun toAudioMsgTrack(attach: AttachAudioMsg): AudioMsgTrack {
        return AudioMsgTrack(
            attach.localId,
            attach.id,
            attach.ownerId,
            attach.localFile,
            attach.sourceUrl,
            attach.duration
        )
    }

    fun showMsgMenuForMsg(msg: Msg?) {
        // Only observed, non-null messages that have a vkId are considered.
        if (!observing || msg == null || !msg.hasVkId) {
            return
        }
        // A missing dialog falls back to an empty Dialog.
        val dialog = stateHistory.dialogs.value ?: Dialog()
        val isChim = dialog.isOwner(currentMember)
        if (msg.isIncoming || isChim) {
            // readWeight is raised before submitting, so each id is marked read once. Example:
            // readWeight 100 and vkId 105 sets readWeight to 105 and submits, and a later call
            // with vkId 103 does nothing.
            if (dialog.hasMsg(msg) && msg.isSyncDone && msg.vkId > stateHistory.readWeight) {
                stateHistory.readWeight = msg.vkId
                val cmd = MsgMarkAsReadViaBgCmd(dialogId, msg.vkId, lock)
                imEngine.submitCommand(cmd)
            }
        }
    }

    /**
     * A history task ended: the load it marked (a cached page, a network refresh) no longer runs,
     * so loadHistory may start the next one.
     */
    fun removeTask(task: LightTask<*>) {
        // loadState is reset only when an init or more-loading state is set, but historyLoaded is
        // always cleared.
        if (stateHistory.isMoreLoading || stateHistory.isInitLoading) stateHistory.loadState = StateHistory.State.NONE
        stateHistory.historyLoaded = false
    }

    /** Logs an error to the tracker without telling the user. */
    fun logErrorQuiet(error: Throwable) {
        VkTracker.logError(error)
    }

    /**
     * A task failed: its error, with the cause the task was started for, goes to the error report.
     */
    fun reportError(error: CausationHolder) {
        // Nothing is reported when the holder has no cause.
        error.getCause()?.let { ErrorReporter.report(it.throwable) }
    }

    private fun isActive(disposable: Disposable?): Boolean {
        // Null, or already disposed by cancel or completion, counts as inactive.
        return disposable != null && !disposable.isDisposed
    }
}
