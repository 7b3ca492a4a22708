/*
 * Drives a dialog header: it loads one dialog's data, members and typing list through ImEngine,
 * keeps them in a shared DialogInfoState, and pushes that state to a DialogInfoViewController and
 * an optional DialogActionsView. setDialogId starts the flow in loadDialog. The LoadInitCmd result
 * reaches onLoadInitSuccess, which calls loadMembers and updateView. Engine events routed through
 * DialogInfoEventHandler call the on*Changed and onMember* methods, which refresh the same state.
 * Results from submitRx are moved to the main thread with observeOn before they touch state.
 * resetState cancels pending requests and clears state, and setDialogId runs it before another
 * dialog is loaded.
 */
package com.vk.im.ui.components.dialog_header.info

import android.content.Context
import android.content.res.Configuration
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.isNotDisposed
import com.vk.core.extensions.setAll
import com.vk.core.extensions.setPresent
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogNotificationsCmd
import com.vk.im.engine.commands.dialogs.SetPinnedCmd
import com.vk.im.engine.commands.dialogs.DialogsLeaveCmd
import com.vk.im.engine.commands.dialogs.PinnedMsgChangeVisibilityCmd
import com.vk.im.engine.commands.dialogs.PinnedMsgDetachCmd
import com.vk.im.engine.commands.dialogs.ReturnCmd
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.commands.messages.MsgHistoryClearCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.SyncState
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.DialogPolicy
import com.vk.im.log.LogManager
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.common.DialogAction
import com.vk.im.ui.components.common.DialogActionsProvider
import com.vk.im.ui.components.common.DialogActionsView
import com.vk.im.ui.components.common.DialogHeaderMode
import com.vk.im.ui.components.dialog_header.info.load.LoadAllByActualCmd
import com.vk.im.ui.components.dialog_header.info.load.LoadAllByCacheCmd
import com.vk.im.ui.components.dialog_header.info.load.LoadInitCmd
import com.vk.im.ui.components.viewcontrollers.dialog_header.info.DialogInfoViewController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Meant for the main thread only. The view controller exists only between onCreateView and
 * onDestroyView, while requests and state outlive it, so view calls go through a null-safe call.
 */
@UiThread
class DialogHeaderInfoComponent(private val context: Context,
                                private val imEngine: ImEngine) : LifecycleComponent() {

    /**
     * Shared mutable state: the load callbacks write it and DialogInfoHelper reads it to build the
     * title and view model. It is public, so other classes can read it.
     */
    val state = DialogInfoState()

    /**
     * Holds the load, event and pinned-message visibility subscriptions, so a single dispose in
     * resetState ends them together.
     */
    private var disposables = CompositeDisposable()

    private var viewComponent: DialogInfoViewController? = null

    private var listener: DialogInfoView? = null

    /**
     * Handed to the view controller and to the actions panel's dispatch as the receiver of user
     * actions.
     */
    private val viewListener = DialogInfoActions(this)

    /**
     * These requests are kept out of the composite so isActive and isNotDisposed can tell whether
     * each is still running. That check blocks duplicates and lets updateView restore progress or
     * the optimistic state on a recreated view.
     */
    private var pinDetachDisposable: Disposable? = null
    private var clearDialogDisposable: Disposable? = null
    private var muteDisposable: Disposable? = null
    private var soundDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup): View {
        viewComponent = DialogInfoViewController(inflater, viewGroup).apply {
            setListener(viewListener)
        }
        // Pushes any state that is already loaded into the new controller, since the component can
        // outlive its view.
        updateView()
        return viewComponent!!.view
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        viewComponent?.onConfigurationChanged(configuration)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is cleared before destroy and the field is nulled after, so later view
        // calls in this class do nothing until a new view is created. The !! assumes onCreateView
        // ran first.
        viewComponent!!.setListener(null)
        viewComponent!!.destroy()
        viewComponent = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when no dialog was ever loaded, since there is nothing to cancel or clear.
        if (state.initialized) resetState()
    }

    fun setListener(listener: DialogInfoView?) {
        this.listener = listener
    }

    /**
     * The actions panel that shows the dialog's actions beside the header (a tablet in landscape).
     */
    fun setCommonListener(listener: DialogActionsView?) {
        state.listener = listener
        // Refreshed at once, so the panel shows the current actions without waiting for the next
        // change.
        updateActions()
    }

    fun setDialogId(did: Int?) {
        // Switching dialogs first drops the previous dialog's requests. Passing null leaves the
        // header cleared.
        if (state.initialized) resetState()
        if (did != null) loadDialog(did)
    }

    fun setPinned(value: Boolean) {
        // The view is only touched when the value actually changes.
        if (state.visible != value) {
            state.visible = value
            updatePinnedState()
        }
    }

    fun setMuted(value: Boolean) {
        // The value is stored in state.showTyping, which feeds DialogInfoHelper.getRefreshInfo, so
        // only the title is refreshed.
        state.showTyping = value

        updateTitle()
    }

    fun setHeaderMode(mode: DialogHeaderMode) {
        state.headerMode = mode
        updateEditable()
    }

    fun setCallsVisible(value: Boolean) {
        if (state.showBanner != value) {
            state.showBanner = value
            updateButtons()
        }
    }

    fun onDialogsChanged(dialogs: EntityIntMap<Dialog>) {
        // Events are ignored during the initial load, because onLoadInitSuccess overwrites
        // dialogs, members and typing anyway.
        if (state.loading) return
        // Nothing happens unless presentKeysOf returns a non-empty result for the incoming map.
        val changedDialogs = state.dialogs.presentKeysOf(dialogs)
        if (changedDialogs.isNotEmpty()) {

            // loadMembers may start a background reload, while the lines below render the current
            // state right away.
            loadMembers()

            viewComponent?.setState(DialogInfoHelper.buildDialogInfo(state))
            updateActions()
            updateButtons()
        }
    }

    fun onUsersChanged(users: EntityIntMap<User>) {
        if (state.loading) return
        // Same flow as onDialogsChanged, keyed on the user profiles held in state.members.
        val changedUsers = state.members.users.presentKeysOf(users)
        if (changedUsers.isNotEmpty()) {

            loadMembers()

            viewComponent?.setState(DialogInfoHelper.buildDialogInfo(state))
            updateActions()
            updateButtons()
        }
    }

    fun onGroupsChanged(groups: EntityIntMap<Group>) {
        if (state.loading) return
        // Same flow again, keyed on the group profiles held in state.members.
        val changedGroups = state.members.groups.presentKeysOf(groups)
        if (changedGroups.isNotEmpty()) {

            loadMembers()

            viewComponent?.setState(DialogInfoHelper.buildDialogInfo(state))
            updateActions()
            updateButtons()
        }
    }

    fun onMemberAdded(dialogId: Int, member: Member) {
        if (state.loading) return
        if (state.dialogId == dialogId) {

            // Duplicates are skipped, so a repeated add event leaves the list and the view
            // untouched. A new member may lack a profile, and loadMembers fetches it.
            if (!state.typing.contains(member)) {

                state.typing.add(member)
                loadMembers()

                viewComponent?.setMembers(state.typing)
            }
        }
    }

    fun onMemberRemoved(dialogId: Int, member: Member) {
        if (state.loading) return
        if (state.dialogId == dialogId) {

            // remove returns false for a member that is not in the list, so the view is only
            // updated when something changed.
            if (state.typing.remove(member)) {
                viewComponent?.setMembers(state.typing)
            }
        }
    }

    fun setDialogPinned(value: Boolean) {
        val dialog = state.getDialog()
        if (dialog != null) {

            val cmd = SetPinnedCmd.Builder()
                    .setDialog(dialog)
                    .setPinned(value)
                    .build()

            // submitCommand keeps no handle, so resetState cannot cancel this request and no error
            // is reported here.
            imEngine.submitCommand(cmd)
        }
    }

    fun setSoundEnabled(value: Boolean) {
        val dialog = state.getDialog()
        if (dialog != null) {

            val cmd = DialogNotificationsCmd.Builder()
                    .setDialogId(dialog.id)
                    .setSound(value, -1L)
                    .setUseSound(dialog.notificationsIsUseSound)
                    .build()

            imEngine.submitCommand(cmd)
        }
    }

    fun startMuteRequest() {
        // Does nothing without a dialog.
        if (!state.hasDialog()) return

        val cmd = PinnedMsgChangeVisibilityCmd(state.dialogId, true, DIALOG_HEADER_INFO)
        // The subscription joins the composite, so resetState cancels it. On success only the
        // inline action list is rebuilt, not the side panel.
        val rx = imEngine.executeRx(this, cmd)
        disposables.add(rx.subscribe(Consumer { onPinnedMsgShowSuccess(it) }, Consumer { onPinnedMsgShowError(it) }))
    }

    fun startSoundRequest() {
        if (!state.hasDialog()) return

        // Passes false where startMuteRequest passes true, and routes to the hide callbacks.
        val cmd = PinnedMsgChangeVisibilityCmd(state.dialogId, false, DIALOG_HEADER_INFO)
        val rx = imEngine.executeRx(this, cmd)
        disposables.add(rx.subscribe(Consumer { onPinnedMsgHideSuccess(it) }, Consumer { onPinnedMsgHideError(it) }))
    }

    fun cancelMuteRequest() {
        muteDisposable?.dispose()
    }

    fun clearDialog() {
        // The isActive guard keeps a second call from starting a parallel clear while the first
        // one is pending.
        if (!isActive(clearDialogDisposable) && state.hasDialog()) {

            viewComponent?.showClearDialogProgress()

            val cmd = MsgHistoryClearCmd(state.dialogId, false, DIALOG_HEADER_INFO)

            clearDialogDisposable = imEngine
                    .executeRx(this, cmd)
                    .subscribe(Consumer { onClearDialogSuccess(it) }, Consumer { onClearDialogError(it) })
        }
    }

    fun cancelClearDialog() {
        clearDialogDisposable?.dispose()
    }

    fun startMuteRequestTask() {
        // Runs DialogsLeaveCmd with optimistic UI: doOnSubscribe shows setSoundEnabled(notChannel)
        // before any result, and doOnDispose undoes it when the request is cancelled, for example
        // by resetState.
        if (!muteDisposable.isNotDisposed() && state.hasDialog()) {

            // Without chat settings there is no value to show, so nothing is sent.
            val value = state.getDialog()?.chatSettings?.notChannel ?: return

            val cmd = DialogsLeaveCmd(state.dialogId, false, DIALOG_HEADER_INFO)

            muteDisposable = imEngine.submitRx(cmd)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { viewComponent?.setSoundEnabled(value) }
                    .doOnDispose {
                        // Nulling the field lets a later call start again and stops updateView
                        // from reapplying the optimistic state.
                        muteDisposable = null
                        viewComponent?.resetSoundEnabled()
                    }
                    .subscribe({ }, {
                        logger.error(it)
                        if (viewComponent != null) {
                            // The error is always logged, but the message is shown only while a
                            // view exists.
                            DialogInfoViewController.showError(it)
                        }
                    })
        }
    }

    fun cancelSoundRequest() {
        soundDisposable?.dispose()
    }

    fun onSettingsClick() {
        listener?.onMenuClick(state.dialogId)
    }

    fun startSoundRequestTask() {
        // Mirrors startMuteRequestTask with ReturnCmd, setMuted and soundDisposable.
        if (!soundDisposable.isNotDisposed() && state.hasDialog()) {
            val value = state.getDialog()?.chatSettings?.notChannel ?: return

            val cmd = ReturnCmd(state.dialogId, false, DIALOG_HEADER_INFO)

            soundDisposable = imEngine.submitRx(cmd)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { viewComponent?.setMuted(value) }
                    .doOnDispose {
                        soundDisposable = null
                        viewComponent?.resetMuted()
                    }
                    .subscribe({ }, {
                        logger.error(it)
                        if (viewComponent != null) {
                            DialogInfoViewController.showError(it)
                        }
                    })
        }
    }

    private fun resetState() {
        // A disposed CompositeDisposable immediately disposes anything added later, so a fresh one
        // replaces it before new loads subscribe.
        disposables.dispose()
        disposables = CompositeDisposable()

        // These four requests are held outside the composite, so they are cancelled one by one.
        // The mute and sound doOnDispose handlers null their fields and undo the optimistic view
        // state.
        cancelClearDialog()
        cancelMuteRequest()
        cancelSoundRequest()
        cancelDetachPinnedMessage()
        viewComponent?.hideLoading()

        // Returns to the defaults loadDialog starts from. With initialized false, the updateView
        // call below shows the loader and an empty member list.
        state.initialized = false
        state.syncState = SyncState.DISCONNECTED
        state.dialogId = 0
        state.dialogs = EntityIntMap()
        state.members = ProfilesInfo()
        state.typing = mutableListOf()
        state.loading = false
        state.canWrite = false

        updateView()
    }

    fun refresh() {
        if (state.initialized) {
            // The id is saved first because resetState sets it to 0.
            val dialogId = state.dialogId
            resetState()
            loadDialog(dialogId)
        }
    }

    private fun onLoadInitSuccess(result: LoadInitCmd.Result) {
        state.apply {
            // loading is cleared before loadMembers runs, because its guard returns early while
            // loading is true.
            loading = false
            dialogs = result.dialogs
            members = result.members
            typing.setAll(result.typing)
        }

        loadMembers()
        updateView()
    }

    private fun onLoadInitError(error: Throwable) {
        logger.error(error)
        state.loading = false
        updateView()
        if (viewComponent != null) {
            DialogInfoViewController.showError(error)
        }
    }

    /**
     * Unlike the actual-data path, cache results leave canWrite alone, since loadFromCache never
     * sets it.
     */
    private fun onUpdateAllByCacheSuccess(result: LoadAllByCacheCmd.Result) {
        state.apply {
            dialogs = result.dialogs
            members = result.members
            typing.setAll(result.typing)
        }

        loadMembers()
        updateView()
    }

    private fun onUpdateAllByCacheError(error: Throwable) {
        logger.error(error)
        if (viewComponent != null) {
            DialogInfoViewController.showError(error)
        }
    }

    private fun onUpdateAllByActualSuccess(result: LoadAllByActualCmd.Result) {
        state.apply {
            // canWrite serves as the in-flight flag of loadMembers. Clearing it on both success
            // and error lets the next loadMembers call start a new request.
            canWrite = false
            dialogs = result.dialogs
            members = result.members
            typing.setAll(result.typing)
        }

        loadMembers()
        updateView()
    }

    private fun onUpdateAllByActualError(error: Throwable) {
        logger.error(error)
        state.canWrite = false
        if (viewComponent != null) {
            DialogInfoViewController.showError(error)
        }
    }

    private fun onLoadMemberSuccess(membersInfo: ProfilesInfo) {
        state.canWrite = false
        // Merged rather than replaced, so profiles from earlier loads stay. loadMembers then runs
        // again and asks for any members that are still missing.
        state.members.merge(membersInfo)

        loadMembers()
        updateView()
    }

    private fun onLoadMemberError(error: Throwable) {
        logger.error(error)
        state.canWrite = false
    }

    private fun loadMembers() {
        // Allows one request at a time: loading covers the initial load, and canWrite marks a
        // LoadAllByActualCmd or MembersInfoGetCmd in flight.
        if (state.loading || state.canWrite) return

        // If the full reload starts here, canWrite is already true, so the missing-member fetch
        // below is skipped on this call.
        if (state.shouldShowInfo() && !state.loading && !state.canWrite) {
            state.canWrite = true

            val cmd = LoadAllByActualCmd(state.dialogId, DIALOG_HEADER_INFO)
            val single = imEngine.submitRx(cmd).observeOn(AndroidSchedulers.mainThread())
            val disposable = single.subscribe(
                    Consumer { onUpdateAllByActualSuccess(it) },
                    Consumer { onUpdateAllByActualError(it) })

            disposables.add(disposable)
        }

        // Request profiles of members that are not yet known
        val missing = state.members.collectMissing(state.typing)
        // The guard is repeated because the branch above may have just set canWrite.
        if (!missing.isEmpty()) {
            if (state.loading || state.canWrite) return

            state.canWrite = true

            // Requests only the members that collectMissing returned, tagged with this component's
            // payload marker.
            val args = MembersInfoGetArgs.Builder()
                    .addMembers(missing)
                    .setSource(Source.ACTUAL)
                    .setAwaitNetwork(true)
                    .setPayload(DIALOG_HEADER_INFO)
                    .build()
            val cmd = MembersInfoGetCmd(args)
            val single = imEngine.submitRx(cmd).observeOn(AndroidSchedulers.mainThread())
            val disposable = single.subscribe(
                    Consumer { onLoadMemberSuccess(it) },
                    Consumer { onLoadMemberError(it) })

            disposables.add(disposable)
        }
    }

    private fun updateView() {
        updatePinnedState()
        updateButtons()
        updateActions()
        updateEditable()
        updateTitle()

        // Only a loaded dialog gets real content. Before initialization or while loading, the view
        // shows the loader and an empty member list.
        if (state.initialized && !state.loading) {
            viewComponent?.setState(DialogInfoHelper.buildDialogInfo(state))

            viewComponent?.setMembers(state.typing)

        } else {

            viewComponent?.showLoading()

            viewComponent?.setMembers(emptyList())
        }

        // Defaults to true when the dialog or its chat settings are absent. It is reused below to
        // reapply the optimistic mute and sound states.
        val showBanner = state.getDialog()?.chatSettings?.notChannel ?: true

        // On a recreated view, these lines restore progress indicators and optimistic toggles for
        // requests that are still running.
        if (isActive(pinDetachDisposable)) viewComponent?.setLoading(true)

        if (isActive(clearDialogDisposable)) viewComponent?.showClearDialogProgress()

        if (muteDisposable.isNotDisposed()) viewComponent?.setSoundEnabled(showBanner)

        if (soundDisposable.isNotDisposed()) viewComponent?.setMuted(showBanner)
    }

    private fun updatePinnedState() = viewComponent?.setPinned(state.visible)

    private fun updateActions() {
        val actions = getDialogActions()
        viewComponent?.setActions(actions)
        // The panel receives the same list plus a callback that routes a chosen action through
        // DialogInfoViewController.dispatch to viewListener.
        state.listener?.showActions(actions) { DialogInfoViewController.dispatch(it, viewListener) }
    }

    private fun updateEditable() = viewComponent?.setHeaderMode(state.headerMode)

    private fun updateButtons() {
        val showing = state.showBanner
        // The first call-button flag needs showBanner and dialog eligibility. The second also
        // needs a USER peer whose profile has canCall, so any other peer type always gets false.
        val availability = DialogPolicy.isEligibleForDialog(imEngine,
                state.getDialog(), state.members)
        val dialog = state.getDialog()
        val members = state.members
        val updateStaring = if (dialog != null) {
            val startPossible = when (dialog.peerType) {
                PeerType.USER -> members.users.getValue(dialog.peerId)?.canCall ?: false
                else -> false
            }
            DialogPolicy.isEligibleForDialog(imEngine, dialog, members) && startPossible
        } else {
            false
        }

        viewComponent?.setCallButtons(showing && availability, updateStaring)
    }

    private fun updateTitle() {
        viewComponent?.setTitle(DialogInfoHelper.getRefreshInfo(state))
    }

    private fun getDialogActions(): List<DialogAction> {
        val dialog = state.getDialog()
        val settings = dialog?.chatSettings
        val profiles = state.members.toProfiles()
        // canPromoteUsers defaults to false when the dialog or its settings are missing.
        val canPromote = settings?.canPromoteUsers ?: false

        val actions = DialogActionsProvider.getDialogActions(imEngine.currentConfig, dialog, profiles).toMutableList()
        // PINNED_MSG_DETACH is toggled by setPresent with the negation of canPromote, after the
        // provider builds the base list from the config, dialog and profiles.
        actions.setPresent(DialogAction.PINNED_MSG_DETACH, !canPromote)
        return actions
    }

    private fun onPinnedMsgHideSuccess(value: Boolean) {
        // Writes the flag onto the dialog object held in state, then rebuilds only the inline
        // action list.
        state.getDialog()?.isPinnedHidden = true

        viewComponent?.setActions(getDialogActions())
    }

    private fun onPinnedMsgShowSuccess(value: Boolean) {
        state.getDialog()?.isPinnedHidden = false

        viewComponent?.setActions(getDialogActions())
    }

    private fun onPinnedMsgShowError(throwable: Throwable) {
        if (viewComponent != null) {
            DialogInfoViewController.showError(throwable)
        }
    }

    private fun onPinnedMsgDetachSuccess(value: Boolean) {
        viewComponent?.setActions(getDialogActions())
        viewComponent?.hideLoading()
    }

    private fun onClearDialogError(throwable: Throwable) {
        logger.error(throwable)

        // The progress indicator is hidden on failure as well as on success, so it never stays
        // shown after the request ends.
        viewComponent?.hideClearDialogProgress()

        if (viewComponent != null) {
            DialogInfoViewController.showError(throwable)
        }
    }

    private fun onClearDialogSuccess(value: Boolean) {
        viewComponent?.hideClearDialogProgress()
    }

    private fun onPinnedMsgHideError(error: Throwable) {
        if (viewComponent != null) {
            DialogInfoViewController.showError(error)
        }
    }

    private fun onPinnedMsgDetachError(error: Throwable) {
        logger.error(error)

        viewComponent?.hideLoading()

        if (viewComponent != null) {
            DialogInfoViewController.showError(error)
        }
    }

    /**
     * Null counts as inactive, so a request that never started passes the guards.
     */
    private fun isActive(d: Disposable?): Boolean {
        return d != null && !d.isDisposed
    }

    fun onHeaderClick() {
        // Ignored when no dialog is loaded.
        if (state.hasDialog()) {
            listener?.onHeaderClick()
        }
    }

    fun onChatOpen() {
        if (state.hasDialog()) {
            // The dialog id is widened to Long for the listener.
            listener?.onGroupClick(state.dialogId.toLong())
        }
    }

    fun onChatLeave() {
        if (state.hasDialog()) {
            listener?.onGroupLeave(state.dialogId.toLong())
        }
    }

    fun loadFromCache() {
        // Skipped during the initial load, whose result would overwrite this one. Unlike
        // loadMembers it sets no in-flight flag, so repeated calls can overlap.
        if (state.loading) return

        val cmd = LoadAllByCacheCmd(state.dialogId, DIALOG_HEADER_INFO)
        val single = imEngine.submitRx(cmd)
                .observeOn(AndroidSchedulers.mainThread())
        val disposable = single.subscribe(
                Consumer { onUpdateAllByCacheSuccess(it) },
                Consumer { onUpdateAllByCacheError(it) })

        disposables.add(disposable)
    }

    fun detachPinnedMessage() {
        if (!isActive(pinDetachDisposable) && state.hasDialog()) {
            // The loader is shown at once. Both outcome handlers hide it, and updateView shows it
            // again while the request is active.
            viewComponent?.setLoading(true)

            val cmd = PinnedMsgDetachCmd(state.dialogId, false, DIALOG_HEADER_INFO)

            pinDetachDisposable = imEngine
                    .executeRx(this, cmd)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { onPinnedMsgDetachSuccess(it) }, Consumer { onPinnedMsgDetachError(it) })
        }
    }

    fun cancelDetachPinnedMessage() {
        pinDetachDisposable?.dispose()
    }

    fun onUserClick(user: User) {
        listener?.onUserClick(user)
    }

    fun onMemberClick(userId: Int) {
        listener?.onAvatarClick(userId)
    }

    fun onMemberLongClick(userId: Int) {
        listener?.onMemberRemoved(userId)
    }

    fun onSyncStateChanged(syncState: SyncState) {
        state.syncState = syncState

        // Only the title depends on the sync state, so only the title is refreshed.
        viewComponent?.setTitle(DialogInfoHelper.getRefreshInfo(state))
    }

    private fun loadDialog(dialogId: Int) {
        // Without credentials the component stays uninitialized.
        if (!imEngine.hasUserCredentials()) return

        state.initialized = true
        state.syncState = imEngine.syncState
        state.dialogId = dialogId

        // DialogInfoEventHandler handles engine events on the main thread. Its subscription joins
        // the composite, so resetState ends it along with the requests.
        val events = imEngine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DialogInfoEventHandler(this))
        disposables.add(events)

        // The per-load fields are cleared and loading is set before updateView, so the view shows
        // its loader until LoadInitCmd returns.
        if (!state.loading) {
            state.dialogs = EntityIntMap()
            state.members = ProfilesInfo()
            state.typing = mutableListOf()
            state.loading = true
            state.canWrite = false

            updateView()

            val cmd = LoadInitCmd(state.dialogId, DIALOG_HEADER_INFO)
            val single = imEngine.submitRx(cmd).observeOn(AndroidSchedulers.mainThread())
            val disposable = single.subscribe(
                    Consumer { onLoadInitSuccess(it) },
                    Consumer { onLoadInitError(it) })

            disposables.add(disposable)
        }
    }

    companion object {

        /**
         * The !! makes a null logger fail when the class is initialized, not at first use.
         */
        private val logger = LogManager.getLogger(DialogHeaderInfoComponent::class.java)!!

        /**
         * A plain Any() equals only itself, so it acts as an identity marker and is passed as the
         * payload on the commands built here that take one.
         */
        internal val DIALOG_HEADER_INFO = Any()
    }
}
