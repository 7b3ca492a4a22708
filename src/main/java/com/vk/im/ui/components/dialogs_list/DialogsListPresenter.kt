/*
 * Drives the dialogs list screen by subscribing to engine events, keeping the list data in a
 * DialogsListState and pushing view models to an attached DialogsListView. Loading runs as tasks
 * posted to three UiQueueTaskExecutor queues: cache and initial loads go on loadQueue, network
 * paging and expiry refreshes on updateQueue, and per-dialog clear, leave and return actions on
 * eventQueue. startObserving recreates the queues and disposables, posts the first page load and
 * sets state.refreshing, which the dialog actions and the stop paths check first. The public
 * callbacks reload from the cache or refresh expired data.
 */
package com.vk.im.ui.components.dialogs_list

import android.content.Context
import android.support.annotation.UiThread
import com.vk.core.extensions.values
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogNotificationsCmd
import com.vk.im.engine.commands.dialogs.SetPinnedCmd
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.PeerIds
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.IntCollections
import com.vk.im.engine.utils.collection.IntSet
import com.vk.im.log.LogManager
import com.vk.im.log.Logger
import com.vk.im.ui.bridge.ImBridge
import com.vk.im.ui.components.BasePresenter
import com.vk.im.ui.components.ViewController
import com.vk.im.ui.components.common.DialogAction
import com.vk.im.ui.components.common.DialogActionsProvider
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView
import com.vk.im.ui.utils.ui_queue_task.LightTask
import com.vk.im.ui.utils.ui_queue_task.UiQueueTaskExecutor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * The queues, state and view are touched without locking, and engine events are observed on the
 * Android main thread to match.
 */
@UiThread
class DialogsListPresenter(config: DialogsListConfig) :
        BasePresenter() {
    /**
     * Assigned only in startObserving and replaced in stopObserving, it holds the member-info
     * requests so they are disposed when observing stops. Reading it before startObserving has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var disposables: CompositeDisposable

    /**
     * Holds cache reads, the initial load and typing updates. All three queues are shut down and
     * replaced on every stop and recreated on every start.
     */
    private var loadQueue = UiQueueTaskExecutor()
    private var updateQueue = UiQueueTaskExecutor()
    /**
     * Holds per-dialog clear, leave and return requests, which the cancel methods remove by task
     * class.
     */
    private var eventQueue = UiQueueTaskExecutor()

    private val context: Context = config.context
    val engine: ImEngine = config.imEngine
    private val router: ImBridge = config.imCache
    val selectionMode: SelectionMode = config.selectionMode
    /**
     * A page of dialogs, as many as the engine preloads (its initial config).
     */
    val pageSize: Int = engine.config.dialogsHistoryPreloadLimit
    /**
     * Non-null only while the event subscription is live; subscribeToDialogs and
     * unsubscribeFromDialogs keep it that way.
     */
    private var dialogsSubscription: Disposable? = null

    /**
     * Given to the view on attach and taken back on detach, so the view holds no listener while
     * detached.
     */
    private val dataObserver = DialogsListClickHandler(this)


    val state = DialogsListState()

    private var listener: DialogsListCallback? = null

    override fun attachView(viewController: ViewController) {
        val view = viewController as DialogsListView
        super.attachView(view)
        view.setListener(dataObserver)
        bindDialogsView()
    }

    override fun detachView(viewController: ViewController) {
        val view = viewController as DialogsListView
        super.detachView(view)
        view.setListener(null)
        // The view's scroll position is kept here. bindDialogsView restores it on the next attach
        // and then clears it.
        state.scrollParams = view.scrollParams
    }

    override fun onStart() {
        subscribeToDialogs()
        // When canLoadMore is false the list already has data, because resetState sets it true
        // before the first load. Returning to the foreground then reloads the list from the cache,
        // catching events missed while unsubscribed in onStop.
        if (!state.canLoadMore) {
            loadQueue.post(this, InvalidateAllViaCacheTask(this))
        }
    }

    override fun onStop() {
        unsubscribeFromDialogs()
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopObserving reads the lateinit disposables. refreshing is only set after
        // startObserving assigns that field, so this guard keeps the read valid.
        if (state.refreshing) {
            stopObserving()
        }
    }

    fun setListener(observer: DialogsListCallback?) {
        this.listener = observer
    }

    fun restartObserving() {
        // startObserving throws if refreshing is still set, so the restart relies on
        // stopObserving's state.resetAll() clearing it.
        if (state.refreshing) {
            stopObserving()
        }
        startObserving()
    }

    private fun startObserving() {
        if (state.refreshing) {
            throw IllegalStateException("Already observing")
        }
        // Without credentials nothing is started and refreshing stays false, so later stop calls
        // are skipped too.
        if (!engine.hasUserCredentials()) {
            return
        }
        loadQueue = UiQueueTaskExecutor()
        updateQueue = UiQueueTaskExecutor()
        eventQueue = UiQueueTaskExecutor()
        disposables = CompositeDisposable()

        // resetAll runs first and refreshing is set after it. resetState does not touch
        // refreshing, and it posts LoadInitTask on the freshly created loadQueue.
        this.state.resetAll()
        this.state.refreshing = true
        this.notifyLoading(false)
        this.resetState()
        this.subscribeToDialogs()

    }

    private fun stopObserving() {
        unsubscribeFromDialogs()
        // Member-info requests are disposed, and each queue is shut down and replaced with a new
        // one before the state is reset.
        disposables.dispose()
        disposables = CompositeDisposable()
        cancelLoadTasks()
        cancelUpdateTasks()
        cancelDialogTasks()
        loadQueue.shutdown()
        loadQueue = UiQueueTaskExecutor()
        updateQueue.shutdown()
        updateQueue = UiQueueTaskExecutor()
        eventQueue.shutdown()
        eventQueue = UiQueueTaskExecutor()
        state.resetAll()
        notifyLoading(false)
        if (isViewAttached()) {
            bindDialogsView()
        }
    }

    private fun subscribeToDialogs() {
        if (dialogsSubscription != null && dialogsSubscription?.isDisposed == false)
            return
        dialogsSubscription = engine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DialogEventHandler(this@DialogsListPresenter))
    }

    private fun unsubscribeFromDialogs() {
        // dispose() returns Unit, so the elvis return fires only when there is no subscription;
        // otherwise the field is nulled after disposing.
        dialogsSubscription?.dispose() ?: return
        dialogsSubscription = null
    }

    private fun postLoadTask(tag: Any?, task: LightTask<*>) {
        loadQueue.post(tag, task)
    }

    private fun postUpdateTask(tag: Any?, task: LightTask<*>) {
        updateQueue.post(tag, task)
    }

    fun onRefresh() {
        // Acts only while observing. A full stop and start clears everything and reloads the first
        // page.
        if (state.refreshing) {
            stopObserving()
            startObserving()
        }
    }

    private fun resetState() {
        // Tasks are cancelled and the queues cleared before the data is reset. canLoadMore then
        // goes back to true, so the event handlers below ignore updates until it is set false
        // again.
        cancelLoadTasks()
        cancelUpdateTasks()
        cancelDialogTasks()
        loadQueue.clear()
        updateQueue.clear()
        eventQueue.clear()
        // RESET DATA
        this.state.clearMembers()
        this.state.history.clear()
        this.state.canLoadMore = true
        this.state.hasMore = false
        this.state.appending = false
        this.state.scrollParams = null
        if (isViewAttached()) {
            this.bindDialogsView()
        }
        if (engine.hasUserCredentials()) {
            postLoadTask(this, LoadInitTask(this, pageSize))
        }
    }

    fun loadHistoryBefore(tag: Any?) {
        // Runs only when the list has data, no page load is marked in flight by hasMore, and the
        // history reports more to come.
        if (!state.canLoadMore && !state.hasMore && state.history.hasHistoryBefore) {

            val historyBeforeCached = state.history.hasHistoryBeforeCached
            val loadViaNetwork = !state.appending && !state.history.hasHistoryBeforeCached
            // Cached history wins: loading continues from the peer of the last listed dialog, or
            // from Peer.start() when the list is empty.
            if (historyBeforeCached) {
                val list = state.history.list
                loadHistoryFrom(tag, when {
                    list.isEmpty() -> Peer.start()
                    else -> Peer(list[list.size - 1].peer)
                })
                return
            }

            // The network path is skipped while another network refresh holds appending.
            if (loadViaNetwork) {
                // Continue from the last dialog whose latest message is synced
                var last = Peer.min()
                // For example, with dialogs A, B and C listed and only B's latest message synced,
                // the walk from the end skips C and continues from B's peer. With none synced, it
                // starts from Peer.min().
                for (i in state.history.list.size - 1 downTo 0) {
                    val dialog = state.history.list[i]
                    if (state.history.latestMsg[dialog.id]?.isSynced == true) {
                        last = Peer(dialog.peer)
                        break
                    }
                }
                if (!state.canLoadMore && !state.appending) {
                    // hasMore and appending are set before posting, so repeated scroll-end calls
                    // do not post a second page load while either is still set.
                    this.state.hasMore = true
                    this.state.appending = true
                    postUpdateTask(tag, TaskLoadMoreViaNetwork(this, last, pageSize))
                }
            }
        }
    }

    fun loadHistoryFrom(tag: Any?, peer: Peer) {
        // hasMore guards against overlapping cache page loads: it is set here, and the call is
        // ignored while it stays set.
        if (!state.hasMore) {
            this.state.hasMore = true
            postLoadTask(tag, TaskLoadMoreViaCache(this, peer, pageSize))
        }
    }

    fun refreshDialogs(tag: Any?) {
        postLoadTask(tag, InvalidateAllViaCacheTask(this))
    }

    fun loadDialogsPage(tag: Any?, peer: Peer, limit: Int, hasMore: Boolean) {
        postLoadTask(tag, TaskLoadMoreViaNetwork(this, peer, limit))
    }

    /**
     * appending acts as a one-at-a-time lock for network refreshes. The call returns at once while
     * it is set, and at most one of the two refreshes below is posted per call.
     */
    fun invalidateExpired(tag: Any?) {
        if (state.appending) {
            return
        }
        // Expired dialogs come first. Running this block sets appending, which keeps the profile
        // refresh below from running in the same call.
        if (!state.history.expired.isEmpty() && !state.canLoadMore && !state.appending && !state.history.expired.isEmpty()) {
            this.state.appending = true
            this.state.invalidated = true
            notifyLoading(true)
            postUpdateTask(tag, InvalidateHistoryNetworkTask(this, state.buildPage(pageSize)))
        }
        if (state.dialogsCache.hasExpired() && !state.canLoadMore && !state.appending && state.dialogsCache.hasExpired()) {
            val request = if (!state.dialogsCache.hasExpired()) {
                DialogsListState.ProfilesRequest(PeerIds())
            } else {
                // Only the missed expired users, emails and groups are gathered into one PeerIds
                // for a single network request.
                val expired = state.dialogsCache.collectMissedExpired()
                DialogsListState.ProfilesRequest(PeerIds().apply {
                    users().addAll(expired.users)
                    emails().addAll(expired.emails)
                    groups().addAll(expired.groups)
                })
            }
            request.tag = tag
            if (!state.canLoadMore && !state.appending && state.dialogsCache.hasExpired()) {
                this.state.appending = true
                postUpdateTask(request.tag, InvalidateEntityNetworkTask(this, request.ids))
            }
        }
        // With no dialogs listed but some marked expired, the whole list is reset and loaded from
        // scratch.
        if (state.history.isEmpty() && !state.history.expired.isEmpty()) {
            resetState()
        }
    }

    fun loadProfiles(request: DialogsListState.ProfilesRequest) {
        postLoadTask(request.tag, InvalidateEntityNetworkTask(this, request.ids))
    }

    /**
     * Profiles fetched from the network by InvalidateEntityNetworkTask: the engine's update events
     * carry this presenter's tag and are skipped, so the list is reloaded from the cache here.
     */
    fun onEntityChanged(change: DialogsListState.EntityChange) {
        this.state.appending = false
        refreshDialogs(change.cause)
    }

    /** A clear, leave or return finished on the network: the list is reloaded from the cache. */
    fun bindView(tag: Any?) {
        refreshDialogs(tag)
    }

    /** A page from the cache is in the state: the next page or expired entries may load now. */
    fun unbindView(tag: Any?) {
        this.state.appending = false
        invalidateExpired(tag)
    }

    /** The first page is in the state: expired dialogs and profiles are refreshed now. */
    fun applyPendingUpdates(tag: Any?) {
        invalidateExpired(tag)
    }

    override fun getView(): DialogsListView? = super.getView() as DialogsListView?

    private fun isViewAttached(): Boolean = getView() != null

    /**
     * messages holds dialog ids here, since the handler passes dialogId. One match is enough to
     * reload the whole list once from the cache.
     */
    fun onMessagesChanged(tag: Any?, messages: IntCollection) {
        for (i in 0 until messages.size()) {
            val id = messages.get(i)
            if (state.history.latestMsg[id] != null) {
                refreshDialogs(tag)
                return
            }
        }
    }

    /**
     * Ignored until the first page is in. Keys are the union of missed and cached ids. Nothing is
     * applied unless at least one key is in history.
     */
    fun onDialogsChanged(dialogs: EntityIntMap<Dialog>) {
        if (state.canLoadMore) {
            return
        }
        val history = this.state.history
        // unknownDialogs collects the keys that match a listed dialog, and it stays null until the
        // first match.
        val keys = IntArraySet()
        keys.addAll(dialogs.missed)
        for (i in 0 until dialogs.cached.size()) {
            keys.add(dialogs.cached.keyAt(i))
        }
        var unknownDialogs: IntSet? = null
        for (i in 0 until keys.size()) {
            val key = keys.get(i)
            if (history.list.any { it.id == key }) {
                if (unknownDialogs == null) {
                    unknownDialogs = IntArraySet()
                }
                unknownDialogs.add(key)
            }
        }
        if (null == unknownDialogs) {
            unknownDialogs = IntCollections.getEmptySet()
        }
        if (unknownDialogs.isEmpty()) {
            return
        }
        // Only cached values replace entries, matched by id. A replaced dialog's expired mark is
        // dropped and set again only if the update lists it in dialogs.expired. For example, if
        // listed id 7 is in history.expired and the update caches 7 without marking it expired,
        // the entry is replaced and 7 leaves history.expired.
        for (updateDialogEntry in dialogs.cached.values()) {
            for ((index, dialogEntry) in this.state.history.list.withIndex()) {
                val dialogId = dialogEntry.id
                if (dialogId == updateDialogEntry.id) {
                    this.state.history.list[index] = updateDialogEntry
                    this.state.history.expired.remove(dialogId)
                    if (dialogs.expired.contains(dialogEntry.id)) {
                        this.state.history.expired.add(dialogId)
                    }
                }
            }
        }

        // The view is redrawn before invalidateExpired, so the new data shows even if a network
        // refresh follows.
        val view = getView()
        view?.applyState(this, state.toViewModel())
        invalidateExpired(this)
    }

    fun onUsersChanged(users: EntityIntMap<User>) {
        if (state.canLoadMore) {
            return
        }
        // Only entries whose keys presentKeysOf returns are copied. An empty result leaves both
        // the state and the view untouched.
        val updated = this.state.dialogsCache.users.presentKeysOf(users)
        if (updated.isEmpty()) {
            return
        }
        this.state.dialogsCache.users.copyEntries(users, updated)
        invalidateExpired(this)
        val view = getView()
        view?.applyState(this, state.toViewModel())
    }

    fun onGroupsChanged(groups: EntityIntMap<Group>) {
        if (state.canLoadMore) {
            return
        }
        val updated = this.state.dialogsCache.groups.presentKeysOf(groups)
        if (updated.isEmpty()) {
            return
        }
        this.state.dialogsCache.groups.copyEntries(groups, updated)
        invalidateExpired(this)
        val adapter = getView()
        adapter?.applyState(this, state.toViewModel())
    }

    fun onDialogUpdated(dialog: Dialog) {
        // Dialog actions are ignored unless observing. The progress shows at once, and the network
        // clear is queued on eventQueue.
        if (!state.refreshing) {
            return
        }
        val adapter = getView()
        adapter?.showClearProgress(dialog)
        eventQueue.post(this, ClearDialogViaNetworkTask(this, dialog.id))
    }

    fun cancelLoadTasks() {
        // Cancels by class, so every pending clear task on eventQueue is removed whatever its tag;
        // cancelDialogTasks does the same.
        eventQueue.cancel(ClearDialogViaNetworkTask::class.java)
    }

    fun onDialogFlagChanged(dialog: Dialog, flag: Boolean) {
        if (!state.refreshing) {
            return
        }
        val adapter = getView()
        adapter?.showLeaveProgress(dialog)
        eventQueue.post(this, ClearAndLeaveViaNetworkTask(this, flag, dialog.id))
    }

    fun cancelUpdateTasks() {
        eventQueue.cancel(ClearAndLeaveViaNetworkTask::class.java)
        eventQueue.cancel(TaskReturnToDialogViaNetwork::class.java)
    }

    fun onDialogRemoved(dialog: Dialog) {
        if (!state.refreshing) {
            return
        }
        val adapter = getView()
        adapter?.showReturnProgress(dialog)
        eventQueue.post(this, TaskReturnToDialogViaNetwork(this, dialog.id))
    }

    private fun cancelDialogTasks() {
        eventQueue.cancel(ClearDialogViaNetworkTask::class.java)
    }

    fun scrollToTop() {
        if (isViewAttached()) {
            (getView() as DialogsListView).scrollToTop()
        }
    }

    fun openDialog(dialog: Dialog) {
        router.dialogActions.openDialogWith(context, dialog, "unknown")
    }

    fun notifyDialogState(dialog: Dialog, profiles: Profiles) {
        this.listener?.onDialogSelected(dialog, profiles)
    }

    /**
     * Actions are chosen from the dialog and the cached profiles. The view must be attached, since
     * the cast fails on null.
     */
    fun showDialogActions(dialog: Dialog) {
        val actions: List<DialogAction> = DialogActionsProvider.getShortcutDialogActions(dialog,
                this.state.dialogsCache.toProfiles())
        (getView() as DialogsListView).checkInitialized()
        (getView() as DialogsListView).showActionsMenu(dialog, actions)
    }

    fun onDialogOpened(dialog: Dialog) {
        (getView() as DialogsListView).checkNotDestroyed()
        this.listener?.onDialogOpen(dialog)
    }

    fun setNotificationSound(dialog: Dialog, useSound: Boolean) {
        (getView() as DialogsListView).checkNotDestroyed()
        // The command is submitted without waiting for a result, and no local state changes here.
        val cmd = DialogNotificationsCmd.Builder()
                .setDialogId(dialog.id)
                .setSound(useSound, -1L)
                .setUseSound(dialog.notificationsIsUseSound)
                .build()
        engine.submitCommand(cmd)
    }

    fun setPinned(dialog: Dialog, pin: Boolean) {
        (getView() as DialogsListView).checkNotDestroyed()
        val cmd = SetPinnedCmd.Builder()
                .setDialog(dialog)
                .setPinned(pin)
                .build()
        engine.submitCommand(cmd)
    }

    fun notifyLoading(startLoading: Boolean) {
        this.listener?.setLoading(startLoading)
    }

    fun onListStart() {
        this.listener?.onScrolledToStart()
    }

    fun onListEnd() {
        this.listener?.onScrolledToEnd()
    }

    private fun bindDialogsView() {
        // The view must be attached. The callers are attachView and paths guarded by
        // isViewAttached.
        val view = getView() as DialogsListView
        // Before the first page is in, marked by canLoadMore, only the thread is checked;
        // otherwise the saved state and scroll position are shown. scrollParams is cleared
        // afterwards, so a saved position is restored only once.
        if (state.canLoadMore) {
            view.checkMainThread()
        } else {
            view.applyState("First setup", state.toViewModel())
            view.restoreScrollParams(state.scrollParams)
        }
        this.state.scrollParams = null
        (getView() as DialogsListView).setTyping(this.state.membersByDialog)
    }

    companion object {
        private val LOG: Logger = LogManager.getLogger(DialogsListPresenter::class.java)
        /**
         * One shared instance: getTag() returns it and loadMemberInfo sends it as payload, while
         * DialogEventHandler compares event sources with it by reference.
         */
        private val TAG: Any = DialogsListPresenter::class.java.simpleName

        @JvmStatic
        fun getTag(): Any = TAG
    }

    fun loadMemberInfo(member: Member) {
        // An ACTUAL source with the network awaited fetches fresh member info, and the TAG payload
        // marks the request as this presenter's.
        val args = MembersInfoGetArgs
                .Builder()
                .addMember(member)
                .setSource(Source.ACTUAL)
                .setAwaitNetwork(true)
                .setPayload(TAG)
                .build()
        val cmd = MembersInfoGetCmd(args)

        val d = engine.submitRx(cmd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ profiles: ProfilesInfo ->
                    state.dialogsCache.merge(profiles)
                    val adapter = getView()
                    adapter?.setTyping(state.membersByDialog)
                }, { error: Throwable -> LOG.error(error) })
        // The request is kept in disposables so stopObserving disposes it if it is still in
        // flight.
        disposables.add(d)
    }

    fun onTypingBegin(dialogId: Int, member: Member) {
        // Typing changes are queued on loadQueue alongside the cache loads rather than applied at
        // once.
        postLoadTask(this@DialogsListPresenter, TypingBeginTask(this@DialogsListPresenter, dialogId, member))
    }

    fun onTypingEnd(dialogId: Int, member: Member) {
        loadQueue.post(null, TypingEndTask(this@DialogsListPresenter, dialogId, member))
    }
}
