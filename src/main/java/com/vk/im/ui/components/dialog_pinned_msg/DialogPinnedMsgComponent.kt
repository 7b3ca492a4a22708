/*
 * Drives the pinned-message strip of one dialog: it loads dialog and profile data through engine
 * commands, keeps it in one PinnedMsgViewState, and repaints a PinnedMsgViewHolder from that state
 * after each change. Loading starts with setPinnedMsgId, which resets any earlier dialog,
 * subscribes to engine events and submits an initial load. Later updates come through
 * onDialogChanged, onUsersChanged, onGroupsChanged or updateFromCache, and may start a reload from
 * actual data. All Rx results are observed on the main thread, and every subscription except the
 * detach request goes into one CompositeDisposable that reset clears.
 */
package com.vk.im.ui.components.dialog_pinned_msg

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.PinnedMsgChangeVisibilityCmd
import com.vk.im.engine.commands.dialogs.PinnedMsgDetachCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.DialogsExt
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.PinnedMsg
import com.vk.im.engine.models.users.User
import com.vk.im.log.LogManager
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.dialog_pinned_msg.commands.LoadAllByActualCmd
import com.vk.im.ui.components.dialog_pinned_msg.commands.LoadAllByCacheCmd
import com.vk.im.ui.components.dialog_pinned_msg.commands.LoadInitCmd
import com.vk.im.ui.components.viewcontrollers.dialog_pinned_msg.PinnedMsgViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

@UiThread
class DialogPinnedMsgComponent(private val context: Context, private val imEngine: ImEngine) : LifecycleComponent() {
    companion object {
        /**
         * Passed to every command this component submits; onDialogChanged compares incoming tags
         * with it to tell the listener whether a change came from its own request.
         */
        private const val TAG = "a"
        private val LOG = LogManager.getLogger(DialogPinnedMsgComponent::class.java)
    }

    private var viewController: PinnedMsgViewHolder? = null
    private var listener: PinnedMsgListener? = null

    private val disposables = CompositeDisposable()
    /**
     * Holds only the detach request from setDetaching, kept apart from disposables so
     * cancelProgress can drop it without stopping loads.
     */
    private var loadDisposable: Disposable? = null

    /**
     * pinnedVisible is true while the initial load runs, pinnedRequested marks attach progress and
     * errorShown marks detach progress; isBusy combines the last two.
     */
    private var state = PinnedMsgViewState()

    fun setListener(listener: PinnedMsgListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        viewController = PinnedMsgViewHolder(inflater, parent)
        viewController!!.listener = PinnedMsgViewDelegate(this)
        // Renders at once so a recreated view shows the current state, including open popups.
        render()
        return viewController!!.view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the delegate and closes any popup before dropping the view; this assumes
        // onCreateView ran first.
        viewController!!.listener = null
        viewController!!.dismissPopup()
        viewController = null
    }

    override fun onDestroy() {
        super.onDestroy()
        loadDisposable?.dispose()
        loadDisposable = null
        // Reset is only needed once a dialog was loaded.
        if (state.inited) {
            reset()
        }
    }

    fun setPinnedMsgId(id: Int?) {
        // Every call drops the previous dialog's subscriptions and state; a null id leaves the
        // component empty.
        if (state.inited) {
            reset()
        }

        if (id != null) {
            loadDialog(id)
        }
    }

    /**
     * True only while the initial load from loadDialog is in flight.
     */
    val isLoading: Boolean
        get() = state.pinnedVisible

    val pinnedMsg: PinnedMsg?
        get() = state.getPinnedMsg()

    val isPinnedLoaded: Boolean
        get() = state.hasPinnedMsg()

    private fun loadDialog(dialogId: Int) {
        state = PinnedMsgViewState()
        state.inited = true
        state.dialogId = dialogId

        // Kept in disposables so the next reset stops it before a new dialog subscribes again.
        val disposable = imEngine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PinnedMsgEventHandler(this))
        disposables.add(disposable)

        render()

        // load initial state
        if (!state.pinnedVisible) {
            // Marks the initial load as running; until onLoadInitSuccess or onLoadInitError clears
            // it, the change handlers, updateFromCache, updateFromActual and setDetaching ignore
            // input.
            state.pinnedVisible = true

            state.dialogs = EntityIntMap<Dialog>()
            state.state = ProfilesInfo()
            state.error = null

            render()

            listener?.onLoadStarted()

            val loadingInit = imEngine
                    .submitRx<DialogsExt>(LoadInitCmd(state.dialogId, TAG))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onLoadInitSuccess, this::onLoadInitError)
            disposables.add(loadingInit)
        }
    }

    private fun reset() {
        // clear disposes the subscriptions but leaves the container usable, which restart and
        // setPinnedMsgId need when they subscribe again right after.
        disposables.clear()
        loadDisposable?.dispose()
        loadDisposable = null

        state = PinnedMsgViewState()

        render()
    }

    fun restart() {
        if (state.inited) {
            // Read before reset, because reset replaces state and loses the id.
            val dialogId = state.dialogId

            reset()

            loadDialog(dialogId)
        }
    }

    fun updateFromCache() {
        // Skipped while the initial load runs, since its success handler fills dialogs and
        // profiles anyway.
        if (state.pinnedVisible) {
            return
        }

        val loadingAll = imEngine.submitRx<DialogsExt>(LoadAllByCacheCmd(state.dialogId, TAG))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateAllByCacheSuccess, this::onUpdateAllByCacheError)
        disposables.add(loadingAll)
    }

    fun cancelProgress() {
        loadDisposable?.dispose()
        loadDisposable = null

        setAttachProgress(false)
        setDetachProgress(false)
    }


    private fun setAttachProgress(isActive: Boolean) {
        val notify = {
            onAttachProgressChanged(isActive)
        }

        runAndNotify(notify)
    }

    private fun setDetachProgress(isActive: Boolean) {
        val notify = {
            onDetachProgressChanged(isActive)
        }

        runAndNotify(notify)
    }

    fun onDialogChanged(dialogs: EntityIntMap<Dialog>, tag: Any?) {
        if (state.pinnedVisible) {
            return
        }

        if (!dialogs.isKnown(state.dialogId)) {
            return
        }

        // Called before the copy below so the listener gets old values from state and new ones
        // from the event.
        notifyPinnedChanged(dialogs, tag == TAG)

        val id = state.dialogId
        val oldDialog = state.dialogs.getValue(id)
        val newDialog = dialogs.getValue(id)
        // Only a change of the pinned message or its hidden flag is copied into state and
        // repainted.
        if (oldDialog?.pinnedMsg != newDialog?.pinnedMsg || oldDialog?.isPinnedHidden != newDialog?.isPinnedHidden) {
            state.dialogs.copyEntry(dialogs, id)

            updateFromActual()
            render()
        }
    }

    fun onUsersChanged(users: EntityIntMap<User>) {
        if (state.pinnedVisible) {
            return
        }

        // Refreshes only if the changed users overlap profiles already held for this dialog.
        val intersect = state.state.users.presentKeysOf(users)
        if (intersect.isNotEmpty()) {
            updateFromActual()
            render()
        }
    }

    fun onGroupsChanged(groups: EntityIntMap<Group>) {
        if (state.pinnedVisible) {
            return
        }

        val intersect = state.state.groups.presentKeysOf(groups)
        if (intersect.isNotEmpty()) {
            updateFromActual()
            render()
        }
    }

    fun onPinnedMsgClick() {
        val pinnedMsg = state.getPinnedMsg()
        if (pinnedMsg != null) {
            val dialogId = state.dialogId

            listener?.onPinnedMsgClicked(dialogId, pinnedMsg)
        }
    }

    fun detachPinnedMsg() {
        imEngine.submitCommand(PinnedMsgChangeVisibilityCmd(state.dialogId, false, TAG))
    }

    fun refresh() {
        restart()
    }

    private fun notifyPinnedChanged(dialogs: EntityIntMap<Dialog>, changed: Boolean) {
        val id = state.dialogId
        val oldPinnedMsg = state.getPinnedMsg()
        val oldVisibility = state.hasPinnedMsg()

        val newPinnedMsg = dialogs.getValue(id)?.pinnedMsg
        // A missing dialog or hidden flag counts as not visible. Example: old message id 5 shown,
        // the new dialog still pins id 5 with isPinnedHidden true, so newVisibility is false and
        // the listener is called.
        val newVisibility = dialogs.getValue(id)?.isPinnedHidden?.not() ?: false
        // Messages are compared by id only, so other changes to the same pinned message do not
        // notify.
        if (oldPinnedMsg?.id != newPinnedMsg?.id || oldVisibility != newVisibility) {
            listener?.onPinnedMsgChanged(changed, oldPinnedMsg, oldVisibility, newPinnedMsg, newVisibility)
        }
    }

    private fun updateFromActual() {
        // Reloads from actual data only when the dialogs carry marks or the profiles have expired.
        val dialogsMarked = state.dialogs.hasMarks()
        val profilesExpired = state.state.hasExpired()
        if (dialogsMarked || profilesExpired) {
            // Skipped during the initial load or while a reload runs; its success handler calls
            // this method again, so reloads repeat until nothing is marked or expired.
            if (state.pinnedVisible || state.loadingAll) {
                return
            }

            state.loadingAll = true

            val loadingAll = imEngine.submitRx<DialogsExt>(LoadAllByActualCmd(state.dialogId, TAG))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onUpdateAllByActualSuccess, this::onUpdateAllByActualError)
            disposables.add(loadingAll)
        }
    }

    // Runs the task and reports a change of the busy state to the listener
    private fun runAndNotify(task: () -> Unit) {
        // Each progress setter is wrapped on its own, so setDetaching(true) with attach progress
        // on reports false after the attach step and then true after the detach step.
        val wasBusy = isBusy()

        task()

        val isBusy = isBusy()
        if (wasBusy != isBusy) {
            listener?.onProgressChanged(isBusy)
        }
    }

    private fun isBusy(): Boolean {
        return state.pinnedRequested || state.errorShown
    }


    fun setDetaching(detaching: Boolean) {
        if (detaching) {
            // Refused during the initial load or while a detach is already running.
            if (state.pinnedVisible || state.errorShown) {
                return
            }

            setAttachProgress(false)
            setDetachProgress(true)

            val disposable = imEngine.submitRx<Boolean>(PinnedMsgDetachCmd(state.dialogId, false, TAG))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPinnedMsgDetachProgressSuccess, this::onPinnedMsgDetachProgressError)
            loadDisposable = disposable
        } else {
            // Attach progress only opens the popup; no command is submitted for it.
            if (state.pinnedVisible || state.pinnedRequested || state.errorShown) {
                return
            }

            setAttachProgress(true)
        }
    }

    // rendering
    private fun render() {
        // Order: loading, then error, then dialog content; popups are drawn afterwards so they
        // come back on a repaint or recreated view.
        if (state.pinnedVisible) {
            viewController?.showLoading()
        } else if (state.error != null) {
            viewController?.showError(state.error!!)
        } else {
            val dialog = state.getDialog()
            val pinnedMsg = state.getPinnedMsg()
            val pinnedMsgVisible = state.hasPinnedMsg()
            if (dialog != null && pinnedMsg != null) {
                // Unpinning is offered only for non-channel dialogs whose chat settings allow
                // changing the pinned message; missing settings count as not allowed.
                var canUnpin = false
                val isChannel = dialog.chatSettings?.isChannel ?: false
                if (!isChannel) {
                    val canChangePinMsg = dialog.chatSettings?.canChangePinnedMsg ?: false
                    if (canChangePinMsg) {
                        canUnpin = true
                    }
                }

                if (pinnedMsgVisible) {
                    viewController?.showMessage(pinnedMsg, state.state.toProfiles())
                } else {
                    viewController?.showHidden(canUnpin)
                }
            } else {
                viewController?.clear()
            }
        }

        if (state.pinnedRequested) {
            viewController?.showPopup()
        }

        if (state.errorShown) {
            viewController?.showPopupWithDismiss()
        }
    }

    // result handlers
    // InitiallyLoading
    private fun onLoadInitSuccess(ext: DialogsExt) {
        // Cleared before updateFromActual, which returns early while this flag is set.
        state.pinnedVisible = false
        state.dialogs = ext.dialogs
        state.state = ext.info

        updateFromActual()

        render()

        val pinnedMsg = state.getPinnedMsg()
        val pinnedMsgVisible = state.hasPinnedMsg()
        listener?.onPinnedMsgLoaded(pinnedMsg, pinnedMsgVisible)
    }

    private fun onLoadInitError(e: Throwable) {
        LOG.error(e)

        state.pinnedVisible = false
        state.error = e

        render()
    }

    // RefreshingFromCache
    private fun onUpdateAllByCacheSuccess(ext: DialogsExt) {
        // Notified before state is overwritten so the old values still come from state.
        notifyPinnedChanged(ext.dialogs, true)

        state.dialogs = ext.dialogs
        state.state = ext.info
        state.error = null

        updateFromActual()

        render()
    }

    private fun onUpdateAllByCacheError(e: Throwable) {
        LOG.error(e)

        state.error = e

        render()
    }

    // RefreshingFromActual
    private fun onUpdateAllByActualSuccess(ext: DialogsExt) {
        notifyPinnedChanged(ext.dialogs, true)

        state.loadingAll = false

        state.dialogs = ext.dialogs
        state.state = ext.info
        state.error = null

        updateFromActual()

        render()
    }

    private fun onUpdateAllByActualError(e: Throwable) {
        LOG.error(e)

        state.loadingAll = false
        // Unlike onUpdateAllByCacheError, this drops the held dialogs and profiles, and clears
        // loadingAll so a later update can start another reload.
        state.dialogs = EntityIntMap<Dialog>()
        state.state = ProfilesInfo()
        state.error = e

        render()
    }

    private fun onPinnedMsgDetachProgressSuccess(succeed: Boolean) {
        setDetachProgress(false)
    }

    private fun onPinnedMsgDetachProgressError(e: Throwable) {
        LOG.error(e)

        setDetachProgress(false)
        // The error goes to the view holder's logError only while a view exists.
        if (viewController != null) {
            PinnedMsgViewHolder.logError(e)
        }
    }

    // delegates to view

    private fun onAttachProgressChanged(isActive: Boolean) {
        val oldValue = state.pinnedRequested
        // Acts only on a real change, so repeated calls do not reopen or rehide the popup.
        if (oldValue != isActive) {
            state.pinnedRequested = isActive

            if (isActive) {
                viewController?.showPopup()
            } else {
                viewController?.hidePopup()
            }
        }
    }

    private fun onDetachProgressChanged(isActive: Boolean) {
        val oldValue = state.errorShown
        if (oldValue != isActive) {
            state.errorShown = isActive

            if (isActive) {
                viewController?.showPopupWithDismiss()
            } else {
                viewController?.cancelPopup()
            }
        }
    }
}
